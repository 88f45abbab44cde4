package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.engine.EngineActive;
import com.engine.FacebookActivity;
import com.garvivik.Ad;
import com.garvivik.ArcherSaga.ArcherSaga;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.HashSet;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host stand-in's start (Android is not here; Robolectric stands in for it): starts ArcherSaga
 * as Android would, with the ad server stand-in running (-Dadserver=off leaves it off), then makes
 * the calls that -Dgame.calls lists, separated by ';', the way the native game makes them: a public
 * static method of EngineActive, FacebookActivity or Ad with its arguments after spaces (a Context
 * parameter gets the activity), or "key BACK", "key MENU", "home", "click <text>", "close" (Back on the newest dialog). After the start
 * and after each call it prints what is on screen; the game's native calls print their own lines.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private Activity activity;
	private final Set<Object> seen = new HashSet<Object>();

	@Test
	public void start() throws Exception {
		if (!"off".equals(System.getProperty("adserver")))
			AdServer.start();
		activity = Robolectric.buildActivity(ArcherSaga.class).setup().get();
		settle();
		show("start");
		for (String call : System.getProperty("game.calls", "").split(";")) {
			if (call.trim().length() == 0)
				continue;
			Object result = call(call.trim().split(" +"));
			System.out.println("call " + call.trim() + (result != null ? " -> " + result : ""));
			settle();
			show(call.trim());
		}
	}

	/** Runs the main thread for 4 s of its clock while the background threads have 2 s. */
	public static void settle() throws InterruptedException {
		for (int i = 0; i < 40; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			Thread.sleep(50);
		}
	}

	private Object call(String[] words) throws Exception {
		if (words[0].equals("key")) {
			int code = KeyEvent.keyCodeFromString("KEYCODE_" + words[1]);
			return activity.onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
		if (words[0].equals("home")) {
			activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
			return null;
		}
		if (words[0].equals("close")) {
			Dialog top = ShadowDialog.getLatestDialog();
			if (top != null)
				top.onBackPressed();
			return null;
		}
		if (words[0].equals("click")) {
			String text = String.join(" ", words).substring(6);
			for (Dialog d : ShadowDialog.getShownDialogs())
				if (d.isShowing() && click(d.getWindow().getDecorView(), text))
					return true;
			return click(activity.getWindow().getDecorView(), text);
		}
		for (Class<?> c : new Class<?>[] { EngineActive.class, FacebookActivity.class, Ad.class }) {
			for (Method m : c.getMethods()) {
				Class<?>[] types = m.getParameterTypes();
				int context = types.length > 0 && types[0] == Context.class ? 1 : 0;
				if (!m.getName().equals(words[0]) || types.length - context != words.length - 1)
					continue;
				Object[] args = new Object[types.length];
				for (int i = 0; i < types.length; i++) {
					String w = i < context ? null : words[i - context + 1];
					args[i] = i < context ? activity : types[i] == int.class ? Integer.valueOf(w)
							: types[i] == boolean.class ? Boolean.valueOf(w) : w;
				}
				return m.invoke(null, args);
			}
		}
		throw new IllegalArgumentException("no such call: " + words[0]);
	}

	private static boolean click(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown())
			return v.performClick();
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private void show(String after) {
		System.out.println("== on screen after " + after + (activity.isFinishing() ? " (activity finishing)" : ""));
		print(activity.findViewById(android.R.id.content), "  ");
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			if (!d.isShowing())
				continue;
			System.out.println("  dialog" + (d instanceof AlertDialog ? " \"" + shadowOf((AlertDialog) d).getTitle()
					+ "\" \"" + shadowOf((AlertDialog) d).getMessage() + "\"" : "") + ":");
			print(d.getWindow().findViewById(android.R.id.content), "    ");
		}
		if (ShadowToast.getLatestToast() != null && seen.add(ShadowToast.getLatestToast()))
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		Intent started;
		while ((started = shadowOf(activity.getApplication()).getNextStartedActivity()) != null)
			System.out.println("  started: " + started + " " + started.getExtras());
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (seen.add(n))
				System.out.println("  notification: " + n.tickerText + " " + n.extras.get(Notification.EXTRA_TEXT)
						+ " -> " + shadowOf(n.contentIntent).getSavedIntent());
	}

	/** Prints the views that show something: the leaves of the tree that are not gone. */
	private static void print(View v, String indent) {
		if (v.getVisibility() == View.GONE)
			return;
		if (v instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				print(((ViewGroup) v).getChildAt(i), indent);
			return;
		}
		String text = v instanceof TextView ? " \"" + ((TextView) v).getText() + "\"" : "";
		System.out.println(indent + v.getClass().getSimpleName() + text
				+ (v.getVisibility() == View.INVISIBLE ? " (invisible)" : ""));
	}
}
