package com.garvivik;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * When the ad configs were last synced and how often they are synced again, kept across runs.
 * lastSync belongs to the house ads (Ad), lastTime to the notification ads (AdConfigService);
 * interval is in milliseconds, as System.currentTimeMillis is.
 */
public final class AdSchedule {

	/**
	 * 0 until loaded or first synced.
	 */
	public static long lastSync = 0;
	public static long lastTime = 0;
	public static long interval = 0;
	public static long versionTime = 0;

	private static final String PREFS = "ad_schedule";

	public static synchronized void load(Context context) {
		// A missing key reads as 0.
		SharedPreferences sp = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		lastSync = sp.getLong("lastSync", 0);
		lastTime = sp.getLong("lastTime", 0);
		interval = sp.getLong("interval", 0);
		versionTime = sp.getLong("versionTime", 0);
	}

	// Saves the schedule; with now set, the house ads' sync time becomes the current time.
	public static synchronized void sync(Context context, boolean now) {
		if (now)
			lastSync = System.currentTimeMillis();
		save(context);
	}

	// Saves the schedule; with now set, the notification ads' sync time becomes the current time.
	public static synchronized void update(Context context, boolean now) {
		if (now)
			lastTime = System.currentTimeMillis();
		save(context);
	}

	/**
	 * Not synchronized itself; only sync and update call it, and they hold the lock.
	 */
	private static void save(Context context) {
		// All four values are written on every save, so saving for one kind of ad keeps the
		// other's time too.
		context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
				.putLong("lastSync", lastSync)
				.putLong("lastTime", lastTime)
				.putLong("interval", interval)
				.putLong("versionTime", versionTime)
				.commit();
	}
}
