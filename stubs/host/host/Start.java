package host;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.TextView;

import com.engine.EngineActive;
import com.engine.FacebookActivity;
import com.garvivik.Ad;
import com.garvivik.ArcherSaga.ArcherSaga;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/**
 * The host stand-in's start (Android is not here; Robolectric stands in for it): starts ArcherSaga
 * as Android would, with the ad server stand-in running (-Dadserver=off leaves it off), then makes
 * the calls that -Dgame.calls lists, separated by ';', the way the native game makes them: a public
 * static method of EngineActive, FacebookActivity or Ad with its arguments after spaces (a Context
 * parameter gets the activity), or "key BACK", "key MENU", "home", "click <text>", "tap <ViewClass> [n]",
 * "close" (Back on the newest dialog, else on a screen the app started), "notification <n>" (a tap on
 * the n-th notification posted) or "alarm <id>" (that alarm goes off now). An activity of this app
 * that is started is created and resumed over the game, and is the screen until it finishes. After
 * the start and after each call it prints what is on screen; the game's native calls print their own
 * lines.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {
	private Activity activity;
	/** The game's activity at the bottom, and above it the activities of this app that were started. */
	private final Deque<ActivityController<? extends Activity>> screens = new ArrayDeque<ActivityController<? extends Activity>>();
	private final Set<Object> seen = new HashSet<Object>();
	private final List<Notification> posted = new ArrayList<Notification>();

	@Test
	public void start() throws Exception {
		if (!"off".equals(System.getProperty("adserver")))
			AdServer.start();
		screens.push(Robolectric.buildActivity(ArcherSaga.class).setup());
		activity = screens.peek().get();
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
			// Only a key-down goes straight to onKeyDown; on Android a key passes through
			// dispatchKeyEvent with a key-up after it, which never happens here.
			return screen().onKeyDown(code, new KeyEvent(KeyEvent.ACTION_DOWN, code));
		}
		if (words[0].equals("home")) {
			// Only the broadcast a Home press sends; unlike Android, the game's activity is not
			// paused or stopped.
			activity.sendBroadcast(new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
			return null;
		}
		if (words[0].equals("close")) {
			List<Dialog> dialogs = dialogs();
			if (!dialogs.isEmpty())
				dialogs.get(dialogs.size() - 1).onBackPressed();
			else if (screens.size() > 1)
				screen().onBackPressed();
			return null;
		}
		if (words[0].equals("click")) {
			String text = String.join(" ", words).substring(6);
			for (View root : roots())
				if (click(root, text))
					return true;
			return false;
		}
		if (words[0].equals("tap")) {
			List<View> found = new ArrayList<View>();
			find(roots().get(0), words[1], found);
			return found.get(words.length > 2 ? Integer.parseInt(words[2]) : 0).performClick();
		}
		if (words[0].equals("notification")) {
			posted.get(Integer.parseInt(words[1])).contentIntent.send();
			return null;
		}
		if (words[0].equals("alarm")) {
			ShadowAlarmManager alarms = shadowOf((AlarmManager) activity.getSystemService(Context.ALARM_SERVICE));
			for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms())
				if (shadowOf(alarm.operation).getRequestCode() == Integer.parseInt(words[1])) {
					alarms.fireAlarm(alarm);
					return true;
				}
			return false;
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

	/** The screen on top: the game's activity, or the newest activity of this app started over it. */
	private Activity screen() {
		return screens.peek().get();
	}

	/** The screen's dialogs that are showing, oldest first. */
	private List<Dialog> dialogs() {
		List<Dialog> dialogs = new ArrayList<Dialog>();
		for (Dialog d : ShadowDialog.getShownDialogs()) {
			Context owner = d.getContext();
			while (!(owner instanceof Activity) && owner instanceof ContextWrapper)
				owner = ((ContextWrapper) owner).getBaseContext();
			if (d.isShowing() && owner == screen())
				dialogs.add(d);
		}
		return dialogs;
	}

	/** Where a click or tap lands: the newest dialog that is showing first, the screen last. */
	private List<View> roots() {
		List<View> roots = new ArrayList<View>();
		for (Dialog d : dialogs())
			roots.add(0, d.getWindow().getDecorView());
		roots.add(screen().getWindow().getDecorView());
		return roots;
	}

	/** Opens an activity of this app that was started: the one below pauses, and stops once it shows. */
	private void open(Intent intent) throws ClassNotFoundException {
		ComponentName c = intent.getComponent();
		if (c == null || !c.getPackageName().equals(activity.getPackageName())
				|| c.getClassName().equals(activity.getClass().getName()))
			return;
		ActivityController<? extends Activity> below = screens.peek();
		below.pause();
		screens.push(Robolectric.buildActivity(Class.forName(c.getClassName()).asSubclass(Activity.class), intent).setup());
		below.stop();
	}

	private static void find(View v, String name, List<View> found) {
		if (v.getClass().getSimpleName().equals(name) && v.isShown())
			found.add(v);
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				find(((ViewGroup) v).getChildAt(i), name, found);
	}

	private static boolean click(View v, String text) {
		if (v instanceof TextView && text.contentEquals(((TextView) v).getText()) && v.isShown()) {
			if (!(v.getParent() instanceof AdapterView))
				return v.performClick();
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int row = list.getPositionForView(v);
			return list.performItemClick(v, row, list.getItemIdAtPosition(row));
		}
		if (v instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++)
				if (click(((ViewGroup) v).getChildAt(i), text))
					return true;
		return false;
	}

	private void show(String after) throws ClassNotFoundException {
		StringBuilder started = new StringBuilder();
		Intent intent;
		while ((intent = shadowOf(activity.getApplication()).getNextStartedActivity()) != null) {
			started.append("  started: " + intent + (intent.getData() != null ? " " + intent.getData() : "") + " "
					+ intent.getExtras() + "\n");
			open(intent);
		}
		while (screens.size() > 1 && screen().isFinishing()) {
			ActivityController<? extends Activity> done = screens.pop();
			done.pause();
			screens.peek().restart().resume();
			done.stop().destroy();
		}
		System.out.println("== on screen after " + after + ": " + screen().getClass().getSimpleName()
				+ (screen().isFinishing() ? " (activity finishing)" : ""));
		print(screen().findViewById(android.R.id.content), "  ");
		for (Dialog d : dialogs()) {
			System.out.println("  dialog" + (d instanceof AlertDialog ? " \"" + shadowOf((AlertDialog) d).getTitle()
					+ "\" \"" + shadowOf((AlertDialog) d).getMessage() + "\"" : "") + ":");
			print(d.getWindow().findViewById(android.R.id.content), "    ");
		}
		if (ShadowToast.getLatestToast() != null && seen.add(ShadowToast.getLatestToast()))
			System.out.println("  toast: " + ShadowToast.getTextOfLatestToast());
		System.out.print(started);
		NotificationManager nm = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
		for (Notification n : shadowOf(nm).getAllNotifications())
			if (!posted.contains(n)) {
				posted.add(n);
				System.out.println("  notification " + (posted.size() - 1) + ": " + n.tickerText + " " + n.extras.get(Notification.EXTRA_TEXT)
						+ " -> " + shadowOf(n.contentIntent).getSavedIntent());
			}
	}

	/** Prints the views that show something: the leaves of the tree that are not gone. */
	private static void print(View v, String indent) {
		if (v.getVisibility() == View.GONE)
			return;
		if (v instanceof WebView) {
			System.out.println(indent + "WebView " + shadowOf((WebView) v).getLastLoadedUrl());
			return;
		}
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
