/*
 * Robolectric tests that call the game's static EngineActive bridge methods and check what they
 * leave in Android shadow state: dialogs, toasts, started intents, the more-games WebView, share
 * intents, alarms, notifications, analytics trackers and the Play Games client. Most tests start
 * the game with Game.start and call Game.settle after each bridge call, because the assertions
 * read shadow state only after the posted work has run. Every test shares the application's queue
 * of started activities. clear() empties it, so that next() returns only intents started by the
 * call under test. The small static helpers also install packages and share targets into the
 * shadow package manager and read private fields by reflection.
 */
package com.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.content.pm.*;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ProgressBar;

import com.gamehelp.GameHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.games.Games;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.*;

@RunWith(RobolectricTestRunner.class)
public class EngineServicesTest {
	/**
	 * PLAY is the store link that every expected share text ends with; it is built from PKG, so a
	 * different package changes each of those strings.
	 */
	static final String PKG = "com.garvivik.ArcherSaga", PLAY = "https://play.google.com/store/apps/details?id=" + PKG;

	static Context app() {
		return RuntimeEnvironment.getApplication();
	}

	/**
	 * Removes and returns the oldest recorded started activity, or null once the queue is empty.
	 */
	static Intent next() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}

	/**
	 * Drains every intent already recorded, such as those started while the game was being set up.
	 */
	static void clear() {
		while (next() != null);
	}

	/**
	 * Polls up to 40 times at 50 ms, about two seconds, for an intent that is started after a
	 * delay; returns null if none arrives in that time.
	 */
	static Intent await() throws Exception {
		Intent i = null;
		for (int n = 0; n < 40 && (i = next()) == null; n++)
			Thread.sleep(50);
		return i;
	}

	/**
	 * The content frame's first child is the root layout that the activity set; callers index into
	 * that root's children.
	 */
	static ViewGroup content(Activity a) {
		return (ViewGroup) ((ViewGroup) a.findViewById(android.R.id.content)).getChildAt(0);
	}

	/**
	 * Builds and fully sets up a new EngineMoreGames activity on each call, so the loaded URL
	 * reflects the locale and installed packages at that moment; the WebView is the root's second
	 * child.
	 */
	static WebView web() {
		return (WebView) content(Robolectric.buildActivity(EngineMoreGames.class).setup().get()).getChildAt(1);
	}

	/**
	 * A PackageInfo with only a name is enough for lookups by package name; the more-games tests
	 * install the store package this way to change which page loads.
	 */
	static void install(String pkg) {
		PackageInfo p = new PackageInfo();
		p.packageName = pkg;
		shadowOf(app().getPackageManager()).installPackage(p);
	}

	/**
	 * Registers an activity named pkg.Send that accepts ACTION_SEND for one MIME type in the
	 * default category; a sender registered for text/plain does not answer an image lookup, as the
	 * ShareUtil test shows.
	 */
	static void sender(String pkg, String type) throws Exception {
		ComponentName c = new ComponentName(pkg, pkg + ".Send");
		IntentFilter f = new IntentFilter(Intent.ACTION_SEND, type);
		f.addCategory(Intent.CATEGORY_DEFAULT);
		shadowOf(app().getPackageManager()).addActivityIfNotPresent(c);
		shadowOf(app().getPackageManager()).addIntentFilterForActivity(c, f);
	}

	/**
	 * Reads the private mGameHelp field declared on EngineActive, which works only if
	 * Game.activity is an EngineActive instance.
	 */
	static GoogleApiClient client(Game g) throws Exception {
		Field f = EngineActive.class.getDeclaredField("mGameHelp");
		f.setAccessible(true);
		return ((GameHelper) f.get(g.activity)).getApiClient();
	}

	/**
	 * Returns the last tracker with a matching id, or null when none was created; callers then
	 * fail with a NullPointerException.
	 */
	static Tracker tracker(String id) {
		Tracker t = null;
		for (Tracker x : GoogleAnalytics.getInstance(app()).trackers)
			if (x.trackingId.equals(id))
				t = x;
		return t;
	}

	static ShadowAlarmManager alarms() {
		return shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
	}

	/**
	 * Reads the "id" extra saved in the alarm's PendingIntent; -1 means the extra is absent.
	 */
	static int id(ShadowAlarmManager.ScheduledAlarm a) {
		return shadowOf(a.operation).getSavedIntent().getIntExtra("id", -1);
	}

	@Test
	public void dialogsTipsStoreLoadingLinkAndQuit() throws Exception {
		Game g = Game.start(true);
		EngineActive.showMessageBox("Title", "Msg");
		Game.settle();
		ShadowAlertDialog d = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("Title", d.getTitle());
		assertEquals("Msg", d.getMessage());
		EngineActive.ShowTips("tip");
		Game.settle();
		assertEquals("tip", ShadowToast.getTextOfLatestToast());
		EngineActive.ShowPayStore();
		Game.settle();
		d = shadowOf((AlertDialog) ShadowDialog.getLatestDialog());
		assertEquals("Alert", d.getTitle());
		assertEquals("Is not opening...", d.getMessage());
		// The bar is found before ShowLoading runs; if the root has no ProgressBar child, p stays
		// null and the visibility check throws.
		ProgressBar p = null;
		ViewGroup r = content(g.activity);
		for (int i = 0; i < r.getChildCount(); i++)
			if (r.getChildAt(i) instanceof ProgressBar)
				p = (ProgressBar) r.getChildAt(i);
		EngineActive.ShowLoading();
		Game.settle();
		assertEquals(View.VISIBLE, p.getVisibility());
		EngineActive.HideLoading();
		Game.settle();
		assertEquals(View.GONE, p.getVisibility());
		// Clears the queue so that next() returns the view intent from ShowLink and not one
		// started earlier.
		clear();
		EngineActive.ShowLink("http://x.example/p");
		Game.settle();
		Intent i = next();
		assertEquals(Intent.ACTION_VIEW, i.getAction());
		assertEquals("http://x.example/p", i.getDataString());
		// There is no settle here: finishing is checked immediately after the call.
		EngineActive.quitApp();
		assertTrue(g.activity.isFinishing());
	}

	@Test
	public void moreGamesOpensThePageAndSendsLinksOutside() throws Exception {
		Game.start(true);
		clear();
		EngineActive.ShowMoreGames();
		assertEquals(EngineMoreGames.class.getName(), next().getComponent().getClassName());
		// The store package is installed after ShowMoreGames but before web() builds its own
		// activity, so that page loads homeUrl.
		install("com.android.vending");
		WebView w = web();
		assertEquals(EngineMoreGames.homeUrl, shadowOf(w).getLastLoadedUrl());
		WebViewClient c = shadowOf(w).getWebViewClient();
		c.shouldOverrideUrlLoading(w, "http://x.example/g");
		// Links are opened after a delay, so the test polls with await instead of reading the
		// queue once.
		assertEquals("http://x.example/g", await().getDataString());
		c.shouldOverrideUrlLoading(w, "market://details?id=a.b");
		assertEquals("market://details?id=a.b", await().getDataString());
		c.shouldOverrideUrlLoading(w, "close:");
		// After "close:", 300 ms must pass with nothing started, and the activity that hosts the
		// WebView must be finishing.
		Thread.sleep(300);
		assertNull(next());
		assertTrue(((Activity) w.getContext()).isFinishing());
	}

	@Test
	public void sharingSendsTheTextAndTheSharePicture() throws Exception {
		Game g = Game.start(true);
		clear();
		EngineActive.ShareApp("/sdcard/a.png", "Play ", "http://u.example");
		Game.settle();
		Intent i = next();
		assertEquals(Intent.ACTION_SEND, i.getAction());
		assertEquals("Play http://u.example", i.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(Uri.parse("file:///sdcard/a.png"), i.getParcelableExtra(Intent.EXTRA_STREAM));
		// The score share uses the score text and a copy of the share.jpg asset written to a file;
		// the byte comparison below proves it is that asset.
		EngineActive.ShowShareFromScore("120");
		Game.settle();
		i = next();
		assertEquals("I'm playing #Archer Saga#, I got new score :120 , " + PLAY, i.getStringExtra(Intent.EXTRA_TEXT));
		Uri u = i.getParcelableExtra(Intent.EXTRA_STREAM);
		assertEquals("file", u.getScheme());
		assertArrayEquals(g.activity.getAssets().open("share.jpg").readAllBytes(), Files.readAllBytes(new File(u.getPath()).toPath()));
		// A targeted share sets the intent's package and reuses the same picture Uri as the score
		// share before it.
		EngineActive.ShareAppFixTool("com.facebook.katana");
		Game.settle();
		i = next();
		assertEquals("com.facebook.katana", i.getPackage());
		assertEquals("I'm playing #Archer Saga#, " + PLAY, i.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals(u, i.getParcelableExtra(Intent.EXTRA_STREAM));
		assertFalse(EngineActive.hasShareTool("facebook"));
		sender("com.facebook.katana", "image/*");
		assertTrue(EngineActive.hasShareTool("facebook"));
	}

	@Test
	public void dueAlarmPostsANotificationThatOpensTheGame() throws Exception {
		// Startup schedules one alarm with id 0, due 86 400 000 ms (one day) later; the checks
		// allow 10 s of drift.
		Game.start(true);
		long now = System.currentTimeMillis();
		ShadowAlarmManager am = alarms();
		assertEquals(1, am.getScheduledAlarms().size());
		assertEquals(0, id(am.peekNextScheduledAlarm()));
		assertEquals(now + 86400000L, am.peekNextScheduledAlarm().triggerAtTime, 10000);
		// The delay is in seconds: 60 becomes now + 60 000 ms, and this id-1 alarm becomes the
		// next one due.
		EngineActive.SetAlarmTime(1, 60);
		Game.settle();
		ShadowAlarmManager.ScheduledAlarm a = am.peekNextScheduledAlarm();
		assertEquals(1, id(a));
		assertEquals(now + 60000, a.triggerAtTime, 10000);
		// Sending the PendingIntent and idling the main looper delivers the broadcast that posts
		// the notification.
		a.operation.send();
		shadowOf(Looper.getMainLooper()).idle();
		Notification n = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Archer Saga", shadowOf(n).getContentTitle().toString());
		assertEquals(app().getString(com.garvivik.ArcherSaga.R.string.alarm_text), shadowOf(n).getContentText().toString());
		assertTrue(shadowOf(n.contentIntent).isActivityIntent());
		// filterEquals compares action, data, type, component and categories but not extras.
		assertTrue(shadowOf(n.contentIntent).getSavedIntent().filterEquals(app().getPackageManager().getLaunchIntentForPackage(PKG)));
	}

	@Test
	public void playGamesSignInScoresAchievementsAndScreens() throws Exception {
		Game g = Game.start(true);
		clear();
		assertTrue(EngineActive.GooglePlayServicesIsEnable());
		// sign-in started, not yet signed in: no player
		g.activity.SignInGoogle();
		assertEquals("", EngineActive.GetPlayerName());
		assertNull(g.activity.GetCurrentUserImageURI());
		EngineActive.LoginGoogle();
		Game.settle();
		assertTrue(EngineActive.IsLoginGoogle());
		assertEquals("Stand-in Player", EngineActive.GetPlayerName());
		EngineActive.SubmitScore("lb", 42);
		EngineActive.UnLockAchievement("a1");
		EngineActive.IncrementAchievement("a2", 3);
		// The client records each submitted score, unlocked achievement and step increment, so the
		// calls above can be checked without a server.
		GoogleApiClient c = client(g);
		assertEquals(Long.valueOf(42), c.scores.get("lb"));
		assertTrue(c.unlockedAchievements.contains("a1"));
		assertEquals(Integer.valueOf(3), c.achievementSteps.get("a2"));
		EngineActive.ShowLeaderboard("lb");
		// With a non-empty id, ShowLeaderboard opens that single board; it and ShowAchievement
		// start their screens with no settle.
		assertEquals("lb", next().getStringExtra(Games.EXTRA_LEADERBOARD_ID));
		EngineActive.ShowAchievement();
		assertEquals(Games.ACTION_VIEW_ACHIEVEMENTS, next().getAction());
	}

	@Test
	public void analyticsSendsScreenNames() throws Exception {
		Game.start(true);
		// "&cd" is the screen-name field of a hit. The tracker created at startup logs HomeScreen
		// first.
		assertEquals(PKG + ".HomeScreen", tracker("UA-XXXXXXXX-1").hits.get(0).get("&cd"));
		EngineActive.SendGoogleAnyMsg("Level1");
		Game.settle();
		// SendGoogleAnyMsg writes to a second tracker, whose first hit is also HomeScreen and
		// whose latest hit is the given name.
		Tracker t = tracker("YOUR_ANALYTICS_TRACKING_ID");
		assertEquals(PKG + ".HomeScreen", t.hits.get(0).get("&cd"));
		assertEquals("Level1", t.hits.get(t.hits.size() - 1).get("&cd"));
	}

	@Test
	public void queriesAnswerTimeMemoryPlatformLanguageAndClock() throws Exception {
		Game.start(true);
		String t = "";
		// getCurrentNetworkTime returns "" until an answer arrives, so the test polls up to 100
		// times at 50 ms; the answer is epoch milliseconds within a minute of the local clock.
		for (int n = 0; n < 100 && t.isEmpty(); n++, Thread.sleep(50))
			t = EngineActive.getCurrentNetworkTime();
		assertEquals(System.currentTimeMillis(), Long.parseLong(t), 60000);
		assertTrue(EngineActive.GetDeviceMemory() > 0);
		assertEquals("googleplay", EngineActive.GetPublishPlatform());
		Locale l = Locale.getDefault();
		// The default locale is swapped and restored in finally so that later tests keep it;
		// GERMANY yields the language code "de".
		Locale.setDefault(Locale.GERMANY);
		try {
			assertEquals("de", EngineActive.getCurrentLanguage());
		} finally {
			Locale.setDefault(l);
		}
		// Elapsed realtime comes back as a decimal string.
		assertTrue(Long.parseLong(EngineActive.getElapsedRealtime()) >= 0);
	}

	@Test
	public void shareTextIsPositionalAndShareToolMatchesPartOfImageSenders() throws Exception {
		// format fills positional arguments: %1$s is the title wrapped in #, %2$s the store link
		// and %3$s the caller's text, so "%3$s %1$s %2$s" with "x" puts x first.
		assertEquals("x #Archer Saga# " + PLAY, ShareUtil.format(app(), "%3$s %1$s %2$s", "x"));
		Activity a = Robolectric.buildActivity(Activity.class).get();
		sender("com.facebook.katana", "image/*");
		sender("com.twitter.android", "text/plain");
		// A part such as "face" matches the image sender; "twitter" matches only a text/plain
		// sender, so it is false; a string longer than the package name matches nothing.
		assertTrue(ShareUtil.hasShareTool(a, "face"));
		assertFalse(ShareUtil.hasShareTool(a, "twitter"));
		assertFalse(ShareUtil.hasShareTool(a, "com.facebook.katana2"));
	}

	@Test
	public void moreGamesPageFollowsStoreAndCountryAndUrlKinds() {
		// With the default locale and no store package, the English market page loads.
		assertEquals("http://m.publisher.example/android/moregames/en/market/index.html", shadowOf(web()).getLastLoadedUrl());
		Locale l = Locale.getDefault();
		// With the China locale, cnselmarketUrl loads until the store package is installed, and
		// cnhomeUrl loads after that.
		Locale.setDefault(Locale.CHINA);
		try {
			assertEquals(EngineMoreGames.cnselmarketUrl, shadowOf(web()).getLastLoadedUrl());
			install("com.android.vending");
			assertEquals(EngineMoreGames.cnhomeUrl, shadowOf(web()).getLastLoadedUrl());
		} finally {
			Locale.setDefault(l);
		}
		assertEquals(EngineMoreGames.Web_Http, EngineMoreGames.getUrlType("http://a.example"));
		assertEquals(EngineMoreGames.Web_Market, EngineMoreGames.getUrlType("market://details?id=a"));
		assertEquals(EngineMoreGames.Web_Close, EngineMoreGames.getUrlType("close:"));
		// An https link is classed as Web_Normal, not Web_Http.
		assertEquals(EngineMoreGames.Web_Normal, EngineMoreGames.getUrlType("https://a.example"));
	}

	@Test
	public void playGamesCallsBeforeSignInOnlyStartASignIn() throws Exception {
		Game g = Game.start(true);
		clear();
		// Before sign-in, SubmitScore and ShowLeaderboard only start a sign-in: no activity is
		// started and no score is recorded, but afterwards IsLoginGoogle is true.
		assertFalse(EngineActive.IsLoginGoogle());
		assertEquals("", EngineActive.GetPlayerName());
		EngineActive.SubmitScore("lb", 7);
		EngineActive.ShowLeaderboard("lb");
		Game.settle();
		assertNull(next());
		assertTrue(EngineActive.IsLoginGoogle());
		assertTrue(client(g).scores.isEmpty());
		// An empty id opens the screen of all leaderboards.
		EngineActive.ShowLeaderboard("");
		assertEquals(Games.ACTION_VIEW_LEADERBOARDS, next().getAction());
	}

	@Test
	public void alarmsAreSetAgainWithoutDuplicatesAndPastOnesDropped() {
		// This test has no Game.start and schedules through the application context directly.
		ShadowAlarmManager am = alarms();
		long now = System.currentTimeMillis();
		// A second SetAlarm with the same id replaces the first, leaving one alarm.
		TimeAlarm.SetAlarm(app(), 2, 100);
		TimeAlarm.SetAlarm(app(), 2, 200);
		assertEquals(1, am.getScheduledAlarms().size());
		// An alarm with a negative delay is already due and is not scheduled again later.
		TimeAlarm.SetAlarm(app(), 3, -10);
		TimeAlarm.ClearTimeAlarm(app());
		assertEquals(0, am.getScheduledAlarms().size());
		// Running the cycle twice shows that ClearTimeAlarm cancels what is scheduled while
		// SetTimeAlarm schedules again only id 2, at now + 200 000 ms and without duplicates.
		for (int n = 0; n < 2; n++) {
			TimeAlarm.ClearTimeAlarm(app());
			TimeAlarm.SetTimeAlarm(app());
			assertEquals(1, am.getScheduledAlarms().size());
			assertEquals(2, id(am.peekNextScheduledAlarm()));
			assertEquals(now + 200000, am.peekNextScheduledAlarm().triggerAtTime, 5000);
		}
	}
}
