package com.engine;

import android.app.Activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Copies an asset to a file that the app that takes a share can read.
 */
public class ShareFileUtil {

	// The copy's path, or null when the asset cannot be copied.
	public static String getShareFileFromAsset(Activity activity, String name) {
		// Same name under the app's files folder; an earlier copy is overwritten.
		File file = new File(activity.getFilesDir(), name);
		try {
			InputStream in = activity.getAssets().open(name);
			OutputStream out = new FileOutputStream(file);
			byte[] buffer = new byte[8192];
			int n;
			while ((n = in.read(buffer)) > 0)
				out.write(buffer, 0, n);
			out.close();
			in.close();
		} catch (IOException e) {
			e.printStackTrace();
			return null;
		}
		// Readable by every app, so the app taking the share can open the path.
		file.setReadable(true, false);
		return file.getPath();
	}
}
