package com.engine;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.garvivik.ArcherSaga.R;

import java.util.Map;

/**
 * The game's alarms: each id goes off once, at the time it was set for, and posts a notification
 * that opens the game. The times are kept, so the alarms still to come can be set again after a
 * relaunch without stacking.
 */
public class TimeAlarm extends BroadcastReceiver {

	private static final String PREFS = "time_alarm";

	// Cancels every alarm that is set; the times stay kept for SetTimeAlarm.
	public static void ClearTimeAlarm(Context context) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// Each kept key is an alarm id, and pending rebuilds the same PendingIntent, so cancel
		// matches the one that was set.
		for (String id : prefs(context).getAll().keySet())
			am.cancel(pending(context, Integer.parseInt(id)));
	}

	// Sets again the kept alarms still to come and forgets those that are past.
	public static void SetTimeAlarm(Context context) {
		SharedPreferences sp = prefs(context);
		long now = System.currentTimeMillis();
		for (Map.Entry<String, ?> e : sp.getAll().entrySet()) {
			// Every value is written by putLong, so the cast holds.
			long when = (Long) e.getValue();
			if (when > now)
				schedule(context, Integer.parseInt(e.getKey()), when);
			else
				sp.edit().remove(e.getKey()).commit();
		}
	}

	// Sets alarm id to go off that many seconds from now, replacing an earlier one of the same id.
	public static void SetAlarm(Context context, int id, int seconds) {
		// 1000L keeps the product in long; as int, seconds * 1000 would overflow past about 24.8
		// days (2147483 s).
		long when = System.currentTimeMillis() + seconds * 1000L;
		// Kept before scheduling so SetTimeAlarm can set it again after a relaunch.
		prefs(context).edit().putLong(String.valueOf(id), when).commit();
		schedule(context, id, when);
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		int id = intent.getIntExtra("id", 0);
		// Forgotten once it goes off, so a relaunch does not set it again.
		prefs(context).edit().remove(String.valueOf(id)).commit();
		Intent open = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
		// The id as request code keeps each alarm's tap intent separate.
		PendingIntent content = PendingIntent.getActivity(context, id, open, PendingIntent.FLAG_UPDATE_CURRENT);
		// notify with the same id replaces an earlier notification from this alarm.
		Notification notification = new Notification.Builder(context)
				.setSmallIcon(context.getApplicationInfo().icon)
				.setContentTitle(context.getPackageManager().getApplicationLabel(context.getApplicationInfo()))
				.setContentText(context.getString(R.string.alarm_text))
				.setContentIntent(content)
				.setAutoCancel(true)
				.build();
		((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).notify(id, notification);
	}

	private static void schedule(Context context, int id, long when) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		am.set(AlarmManager.RTC_WAKEUP, when, pending(context, id));
	}

	private static PendingIntent pending(Context context, int id) {
		Intent intent = new Intent(context, TimeAlarm.class);
		intent.putExtra("id", id);
		// Same id gives the same PendingIntent, so a new alarm replaces the earlier one of that
		// id.
		return PendingIntent.getBroadcast(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
	}

	private static SharedPreferences prefs(Context context) {
		return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
