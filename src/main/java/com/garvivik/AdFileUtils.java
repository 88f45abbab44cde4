package com.garvivik;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.List;
import java.util.Locale;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Files of the ad SDK: the cache folder in the app's data folder ("ads_cache/", holding the
 * downloaded config "remote" and one folder per advertised app), downloads, the images in an ad's
 * zip, and the clicks that open an advertised app.
 */
public final class AdFileUtils {

	/**
	 * Null until init; paths built before then start with the text "null".
	 */
	private static String baseDir = null;

	public static synchronized void init(Context context) {
		// Ends in a slash, so the paths below are built by appending the name.
		baseDir = context.getApplicationInfo().dataDir + "/ads_cache/";
		createDir(baseDir);
	}

	public static String getBaseDir() {
		return baseDir;
	}

	// Fetches url into path; a failed download leaves an existing file as it was.
	public static boolean downloadFile(String url, String path) {
		if (url == null || url.length() == 0)
			return false;
		// A per-thread temp name, so two threads downloading to the same path never write one
		// file.
		File tmp = new File(path + "." + Thread.currentThread().getId());
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			// Milliseconds: 10 s to connect, 20 s for each read.
			conn.setConnectTimeout(10000);
			conn.setReadTimeout(20000);
			// Any status but 200 counts as a failure.
			if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
				conn.disconnect();
				return false;
			}
			InputStream in = conn.getInputStream();
			OutputStream out = new FileOutputStream(tmp);
			copy(in, out);
			out.close();
			in.close();
			// The target is replaced only once the whole body has been written.
			return tmp.renameTo(new File(path));
		} catch (IOException e) {
			// Removes the partial temp file.
			tmp.delete();
			return false;
		}
	}

	public static boolean createDir(String path) {
		File dir = new File(path);
		// True when the folder already exists or was made.
		return dir.isDirectory() || dir.mkdirs();
	}

	public static void deleteDir(String path) {
		// Depth first: a folder's contents go before the folder, since only an empty folder can be
		// deleted.
		File dir = new File(path);
		File[] files = dir.listFiles();
		if (files != null) {
			for (File f : files)
				deleteDir(f.getPath());
		}
		dir.delete();
	}

	// One entry of a zip file, or null when the zip or the entry cannot be read.
	public static byte[] readZipBytes(String zipPath, String name) {
		try {
			ZipFile zip = new ZipFile(zipPath);
			try {
				ZipEntry entry = zip.getEntry(name);
				if (entry == null)
					return null;
				InputStream in = zip.getInputStream(entry);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				copy(in, out);
				in.close();
				return out.toByteArray();
			} finally {
				// Closed on every path, a missing entry included.
				zip.close();
			}
		} catch (IOException e) {
			return null;
		}
	}

	// An image out of an ad's zip, or null.
	public static BitmapDrawable loadZipImage(String zipPath, String name) {
		byte[] data = readZipBytes(zipPath, name);
		if (data == null)
			return null;
		// decodeByteArray gives null for bytes that are not an image.
		return new BitmapDrawable(BitmapFactory.decodeByteArray(data, 0, data.length));
	}

	/**
	 * Logs a click on an ad and, for an advertised app (packet set), opens its link: in Google Play
	 * when the link is a store link and Google Play is installed, else on the ad host's store page,
	 * else the link itself. Returns whether the link went to Google Play.
	 */
	public static boolean trackClick(Context context, String url, String packet, String tag) {
		Log.i("AdFileUtils", tag + " click: " + url);
		boolean storeLink = url.startsWith("market://") || url.startsWith("https://play.google.com");
		boolean isGooglePlay = storeLink && hasGooglePlay(context);
		// With no packet nothing is opened; only the check is returned.
		if (packet == null)
			return isGooglePlay;
		Intent it;
		if (isGooglePlay) {
			it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			// Pinned to the Play Store app so no other app handles the link.
			it.setPackage("com.android.vending");
		} else if (storeLink) {
			it = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.adhost.example/product.php?pkgname=" + packet));
		} else {
			it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		}
		// Needed because context may not be an activity.
		it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			// An intent no app can handle is only logged.
			context.startActivity(it);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return isGooglePlay;
	}

	// Whether the automatic notification run has already notified this app's ad.
	public static boolean isChecked(String packet) {
		// Only the marker file's presence counts; its content is never read.
		return new File(getBaseDir() + packet + "/checked").exists();
	}

	public static void markChecked(String packet) {
		try {
			// Creates an empty marker; the app's folder must already exist, or the IOException is
			// only logged.
			new FileOutputStream(getBaseDir() + packet + "/checked").close();
		} catch (IOException e) {
			e.printStackTrace();
		}
	}

	// The house ads' config URL asking for the config made for this device.
	public static String getDeviceInfo(Context context) {
		return deviceUrl(Ad.cfgUrl, context);
	}

	// The notification ads' config URL asking for the config made for this device.
	public static String getAppData(Context context) {
		return deviceUrl(AdConfigService.cfgUrl, context);
	}

	private static String deviceUrl(String cfgUrl, Context context) {
		try {
			// Package and model are URL-encoded; sdk, language and country are appended as they
			// are.
			return cfgUrl + "?pkg=" + URLEncoder.encode(context.getPackageName(), "UTF-8")
					+ "&sdk=" + Build.VERSION.SDK_INT
					+ "&model=" + URLEncoder.encode(String.valueOf(Build.MODEL), "UTF-8")
					+ "&lang=" + Locale.getDefault().getLanguage()
					+ "&country=" + Locale.getDefault().getCountry();
		} catch (UnsupportedEncodingException e) {
			// UTF-8 is always supported in Java, so this fallback is not expected to run.
			return cfgUrl;
		}
	}

	private static boolean hasGooglePlay(Context context) {
		// Flags 0: only package names are needed.
		List<PackageInfo> packs = context.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			if (packs.get(i).packageName.equals("com.android.vending"))
				return true;
		}
		return false;
	}

	private static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] buffer = new byte[8192];
		int n;
		while ((n = in.read(buffer)) > 0)
			out.write(buffer, 0, n);
	}
}
