package com.garvivik;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;

import java.io.IOException;
import java.io.InputStream;

/**
 * Looks up the app's resources by name, so the ad SDK needs no R class of its own, and reads its
 * images out of the app's assets.
 */
public final class AdResources {

	public static String screenName = "ADSDK_START";

	// The notification layout; 0 when the app does not ship it.
	public static int getLayoutId(Context context, String name) {
		return context.getResources().getIdentifier(name, "layout", context.getPackageName());
	}

	/**
	 * Like getLayoutId: 0 when the app has no view id of that name.
	 */
	public static int getId(Context context, String name) {
		return context.getResources().getIdentifier(name, "id", context.getPackageName());
	}

	// The asset as a drawable, or null when it cannot be read.
	public static BitmapDrawable loadDrawable(Context context, String assetPath) {
		try {
			InputStream in = context.getAssets().open(assetPath);
			try {
				return new BitmapDrawable(context.getResources(), BitmapFactory.decodeStream(in));
			} finally {
				// Closed even when decoding throws.
				in.close();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
