/*
 * House-ad tests against the local ad server: the full-screen house-ad dialog and its rotation,
 * the quit ad, ads handed to native code, and the config and version-file rules. up() waits for an
 * ad to be ready, dismisses every dialog, then resets Ad so each test starts from the first app.
 * Dialog views are found by numeric id and must hold a 480×320 bitmap.
 */
package com.garvivik;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import com.engine.*;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class HouseAdTest {
	/**
	 * STORE + HOUSE is the page that a house-ad click opens.
	 */
	static final String HOUSE = "com.example.archerhouse", STORE = "http://market.adhost.example/product.php?pkgname=";

	// Ad statics outlive a method: dismiss all, then ResetAd (as the Home key does) so the first app is pending
	static Game up() throws Exception {
		Game game = Game.start(true);
		// Settles up to ten times until an ad is ready.
		for (int i = 0; i < 10 && !Ad.IsAdReady(); i++)
			Game.settle();
		for (Dialog d : ShadowDialog.getShownDialogs())
			d.dismiss();
		Game.settle();
		Ad.ResetAd(game.activity);
		Game.settle();
		shadowOf(game.activity.getApplication()).clearNextStartedActivities();
		return game;
	}

	static Dialog latest() {
		// Idles the main looper so that a posted show runs, then requires the latest dialog to be
		// showing.
		shadowOf(Looper.getMainLooper()).idle();
		Dialog d = ShadowDialog.getLatestDialog();
		assertTrue(d.isShowing());
		return d;
	}

	static View view(Dialog d, int id) {
		// Finds the image view by its numeric id in the dialog's decor view and checks its
		// bitmap's size.
		View v = d.getWindow().getDecorView().findViewById(id);
		assertTrue(v instanceof ScaledRoundImageView);
		BitmapDrawable img = (BitmapDrawable) ((ScaledRoundImageView) v).getDrawable();
		assertEquals(480, img.getBitmap().getWidth());
		assertEquals(320, img.getBitmap().getHeight());
		return v;
	}

	static String started(Game game) {
		// Data of the next started activity; throws if none was started.
		return shadowOf(game.activity.getApplication()).getNextStartedActivity().getDataString();
	}

	@SuppressWarnings("unchecked")
	@Test
	public void houseAdDialogShowsServerImageDelaysCloseAndClickOpensAppThenRotates() throws Exception {
		Game game = up();
		AdMgr m = game.admgr();
		// These values come from the config that the server supplies.
		assertEquals(20261201, EngineActive.GetMoreGamesVersion());
		assertEquals(120, EngineActive.getFullAdIntervalSec());
		assertEquals(60, m.primatead_intervalsec);
		assertEquals(5, m.videotimes_daylimit);
		assertEquals(86400, m.fullad_reflashsec);

		// fullAdShowIndex is set to the Wedo1 key minus one, so that the next ShowFullSceneAd,
		// which the test expects to step forward by one, picks the Wedo1 house ad.
		Field valid = AdMgr.class.getDeclaredField("validFullAd"), index = AdMgr.class.getDeclaredField("fullAdShowIndex");
		valid.setAccessible(true);
		index.setAccessible(true);
		for (Map.Entry<Integer, ?> e : ((Map<Integer, ?>) valid.get(m)).entrySet())
			if (e.getValue() instanceof Wedo1)
				index.set(m, e.getKey() - 1);
		EngineActive.ShowFullSceneAd();
		Dialog d = latest();
		View img = view(d, 1), close = ((ViewGroup) img.getParent()).getChildAt(1);
		assertTrue(close instanceof android.widget.ImageButton);
		// The close button starts invisible and shows after one second of looper time.
		assertEquals(View.INVISIBLE, close.getVisibility());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(View.VISIBLE, close.getVisibility());
		// Clicking the image opens the app's store page and dismisses the dialog.
		img.performClick();
		assertEquals(STORE + HOUSE, started(game));
		assertFalse(d.isShowing());

		// the dismissal loads the next ad: the other app, then the first again
		Game.settle();
		// Each dismissal loads the next ad, so the two packages alternate.
		assertTrue(Ad.ShowAd(game.activity));
		assertEquals("com.example.arrowquest", Ad.readyAdPackName);
		latest().dismiss();
		Game.settle();
		assertTrue(Ad.ShowAd(game.activity));
		assertEquals(HOUSE, Ad.readyAdPackName);
		latest().dismiss();
	}

	@Test
	public void quitAdShowsHouseAdWithQuitSupportAndCancel() throws Exception {
		Game game = up();
		EngineActive.ShowQuitAd();
		Dialog d = latest();
		ViewGroup box = (ViewGroup) view(d, 2).getParent();
		// The quit box has five children: child 2 opens the game's own market page, child 4
		// cancels without finishing, and child 3 quits.
		assertEquals(5, box.getChildCount());
		box.getChildAt(2).performClick();
		assertEquals("market://details?id=com.garvivik.ArcherSaga", started(game));
		box.getChildAt(4).performClick();
		assertFalse(d.isShowing());
		assertFalse(game.activity.isFinishing());

		EngineActive.ShowQuitAd();
		d = latest();
		((ViewGroup) view(d, 2).getParent()).getChildAt(3).performClick();
		assertFalse(d.isShowing());
		assertTrue(game.activity.isFinishing());
	}

	@Test
	public void jniAdReachesGameAndReportsClickAndShow() throws Exception {
		Game game = up();
		Ad.SetJniAd(1);
		// The line sent to the game carries the slot, the image byte count, the file name, a
		// number, the package and its market link; the regex accepts any counts.
		assertTrue(game.told(), game.told().matches("(?s).*game: nativeSetWD1Ad\\(1, \\d+ bytes, ad1\\.jpg, \\d+, " + HOUSE
				+ ", market://details\\?id=" + HOUSE + "\\).*"));
		Ad.ClickJniAd(1);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals(STORE + HOUSE, started(game));
		// Reporting a show records an analytics hit whose screen name is the market link joined to
		// "ShowJniAdEvent" by "####"; the loop checks every hit of that tracker.
		Ad.PostJniAdShowMsg(1);
		shadowOf(Looper.getMainLooper()).idle();
		boolean shown = false;
		for (Tracker t : GoogleAnalytics.getInstance(null).trackers)
			if (t.trackingId.equals("UA-00000000-16"))
				for (Map<String, String> hit : t.hits)
					shown |= ("market://details?id=" + HOUSE + "####ShowJniAdEvent").equals(hit.get("&cd"));
		assertTrue(shown);
	}

	static String ad(int i, String prefix, String zip) {
		// Builds config entry i: version 1, packet prefix + i, an app URL, a resource zip named by
		// zip, no notification and the full ad on; for example, ad(2, "many", "house") gives
		// [packet2]many2 with house.zip.
		return String.format("[version%1$d]1\n[packet%1$d]%2$s%1$d\n[appurl%1$d]http://%2$s.example/\n[resurl%1$d]"
				+ "http://cfg.adconfig.example/android/ads/res/%3$s.zip\n[notification%1$d]0\n[fullad%1$d]1\n[notifytext%1$d]{en}t\n", i, prefix, zip);
	}

	@Test
	public void configWithoutIntervalOrWithMoreThanTwentyAdsStillGivesAnAd() throws Exception {
		// A bare activity with no game; the listener stores ok as a string, and null means nothing
		// has loaded yet.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		String[] loaded = { null };
		AdListener l = new AdListener() {
			public void OnAdLoaded(boolean ok, String err) { loaded[0] = "" + ok; }
			public void OnAdShowed() {}
			public void OnAdDismissed() {}
		};
		// more than twenty ads, the first one's zip missing: a later one is taken
		String dir = "cfg.adconfig.example/android/ads/cfg/en/", many = "[interval]14400000\n";
		for (int i = 1; i <= 21; i++)
			many += ad(i, "many", i == 1 ? "none" : "house");
		Game.serve(dir + "many.dat", many, dir + "few.dat", ad(1, "few", "house"));
		Field pending = Ad.class.getDeclaredField("reloadPending");
		pending.setAccessible(true);
		try {
			for (String p : new String[] { "many", "few" }) {
				// Settles at least once, then until Ad.instance is null, before each start.
				for (int i = 0; i < 10 && (Ad.instance != null || i == 0); i++)
					Game.settle();
				loaded[0] = null;
				pending.set(null, true); // the config run then loads an ad
				Ad.Start(a, l, p, false);
				for (int i = 0; i < 10 && loaded[0] == null; i++)
					Game.settle();
				assertEquals(p, "true", loaded[0]); // "few" has no [interval]
			}
		} finally {
			// Stops the server that serve() restarted with these configs.
			host.AdServer.stop();
		}
	}

	@Test
	public void versionFileAndPacketFolderRules() throws Exception {
		AdFileUtils.init(RuntimeEnvironment.getApplication());
		String base = AdFileUtils.getBaseDir(), cfg = "[version1]7\n[appurl1]u\n[resurl1]\n[notification1]0\n[fullad1]1\n[notifytext1]\n[packet1]";
		// cfg ends with "[packet1]", so the appended text names the packet folder.
		AdConfig2 a = new AdConfig2(cfg + "p.a", 1);
		new File(base + "p.a").mkdirs();
		a.saveVersion();
		// The parsed version is 8, but loadVersion returns true and replaces it with the saved
		// "7".
		a = new AdConfig2(cfg.replace("]7", "]8") + "p.a", 1);
		assertTrue(a.loadVersion());
		assertEquals("7", a.version);

		AdConfig2 b = new AdConfig2(cfg + "p.b", 1);
		new File(base + "p.b/x").mkdirs();
		// A folder with no saved version fails to load and is deleted along with its contents.
		assertFalse(b.loadVersion());
		assertFalse(new File(base + "p.b").exists());

		File evil = new File(base + "../evil");
		evil.mkdirs();
		AdConfig2 c = new AdConfig2(cfg + "../evil", 1);
		// A packet of "../evil" points outside the base folder: loading fails, that outside folder
		// is not deleted, and prepareAd refuses the ad.
		assertFalse(c.loadVersion());
		assertTrue(evil.exists());
		assertFalse(Ad.prepareAd(c, true));
	}
}
