/*
 * Robolectric tests of AdMgr's banner, full-screen and rewarded-video handling. Some tests run the
 * whole game activity and read the showing dialog's text to see which network is on screen. Others
 * drive a bare AdMgr with small Full, Ban and Vid implementations whose flags and counters the
 * test sets and reads. Rotation and video quota are checked through the "wd1_admgr.cfg" file,
 * which AdMgr reads on Init and writes on pause.
 */
package com.engine;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.garvivik.ArcherSaga.ArcherSaga;

import java.io.FileOutputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AdNetworksTest {
	/**
	 * Empty lifecycle methods shared by the test ad types, so each need only define its
	 * ad-specific calls.
	 */
	static class Nop {
		public void OnStart() {}
		public void OnPause() {}
		public void OnResume() {}
		public void OnStop() {}
		public void OnDestroy() {}
		public void OnBackPress() {}
		public void OnHome() {}
	}

	/**
	 * IsShow reports the on flag that the test sets; Show only counts the requests to show.
	 */
	static class Full extends Nop implements FullAdObj {
		boolean on;
		int shows;
		public boolean IsShow() { return on; }
		public void Show(boolean b) { if (b) shows++; }
	}

	/**
	 * seed is returned as the banner weight, and Show records whether the banner is visible.
	 */
	static class Ban extends Nop implements BannerAdObj {
		int seed, shows;
		boolean on;
		Ban(int s) { seed = s; }
		public void LoadAd(Activity a, RelativeLayout l, View v) {}
		public void Show(boolean b) { on = b; if (b) shows++; }
		public void TopAd(boolean b) {}
		public int GetRandSeed() { return seed; }
	}

	/**
	 * Ready by default; idx is what AdMgr sorts and filters on through GetIndex.
	 */
	static class Vid extends Nop implements VideoAdObj {
		int idx, shows;
		boolean ready = true, on;
		Vid(int i) { idx = i; }
		public boolean IsVideoShow() { return on; }
		public boolean IsVideoReady() { return ready; }
		public void ShowVideo() { shows++; }
		public int GetIndex() { return idx; }
	}

	/**
	 * Built once per test instance, so repeated mgr calls in one test share one activity and its
	 * files folder.
	 */
	Activity act;

	/**
	 * The config is written before Init, and fullad_reflashsec set before it, because Init reads
	 * the file and applies the reset window at once.
	 */
	AdMgr mgr(String cfg, int reflashSec) throws Exception {
		if (act == null)
			act = Robolectric.buildActivity(Activity.class).setup().get();
		if (cfg != null)
			try (FileOutputStream o = act.openFileOutput("wd1_admgr.cfg", 0)) {
				o.write(cfg.getBytes());
			}
		AdMgr m = new AdMgr();
		m.fullad_reflashsec = reflashSec;
		m.Init(act, new RelativeLayout(act), null, null, f -> {});
		return m;
	}

	/**
	 * Runs the main looper's pending tasks, where runOnUiThread and Handler work lands.
	 */
	static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/**
	 * Text of the first child of the latest dialog's content, or "" when no dialog is showing.
	 */
	static String top() {
		Dialog d = ShadowDialog.getLatestDialog();
		return d == null || !d.isShowing() ? ""
				: ((TextView) ((ViewGroup) d.findViewById(android.R.id.content)).getChildAt(0)).getText().toString();
	}

	/**
	 * Dismisses the latest dialog, then idles so the dismissal callbacks run.
	 */
	static void close() {
		ShadowDialog.getLatestDialog().dismiss();
		idle();
	}

	/**
	 * In seconds, the unit the tests use for lastReflashTime and lastVideoTime.
	 */
	static long now() {
		return System.currentTimeMillis() / 1000;
	}

	@Test
	public void bannerShowsAtTheBottomMovesToTheTopAndHides() throws Exception {
		AdmobBanner b = (AdmobBanner) Game.start(false).admgr().lBannerAd.get(0);
		// The banner starts at the bottom; TopAd sets the top rule and clears the bottom rule to
		// 0, keeping the banner visible.
		EngineActive.ShowAd();
		idle();
		assertEquals(View.VISIBLE, b.adView.getVisibility());
		int[] rules = ((RelativeLayout.LayoutParams) b.adView.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		EngineActive.TopAd();
		idle();
		rules = ((RelativeLayout.LayoutParams) b.adView.getLayoutParams()).getRules();
		assertEquals(RelativeLayout.TRUE, rules[RelativeLayout.ALIGN_PARENT_TOP]);
		assertEquals(0, rules[RelativeLayout.ALIGN_PARENT_BOTTOM]);
		assertEquals(View.VISIBLE, b.adView.getVisibility());
		EngineActive.HideAd();
		idle();
		assertEquals(View.GONE, b.adView.getVisibility());
	}

	@Test
	public void fullScreenAdsRotateInIndexOrderAndHomeKeyQueuesOne() throws Exception {
		AdMgr m = Game.start(false).admgr();
		// start already shows the lowest index
		assertTrue(top(), top().startsWith("PlayHaven"));
		// A ShowFullSceneAd while an ad is on screen opens no second dialog and adds no show. The
		// count goes 1, then 2 to 5 in the loop, 6 after the hide, and 7 on Home.
		assertEquals(1, EngineActive.FullSceneAdShowTimes());
		EngineActive.ShowFullSceneAd();
		idle();
		assertEquals(1, ShadowDialog.getShownDialogs().size());
		close();
		String[] next = { "AdMob", "AppLovin", "Chartboost", "PlayHaven" };
		for (int i = 0; i < next.length; i++) {
			EngineActive.ShowFullSceneAd();
			idle();
			assertTrue(top(), top().startsWith(next[i]));
			assertEquals(i + 2, EngineActive.FullSceneAdShowTimes());
			close();
		}
		EngineActive.HideFullSceneAd();
		idle();
		assertEquals("", top());
		// After the wrap, the rotation rests on the PlayHaven entry's index.
		assertEquals(((Playheaven) m.lFullAd.get(1)).index, m.fullAdShowIndex);
		EngineActive.ShowFullSceneAd();
		idle();
		close();
		// Home with the rotation 2 days old: restarts at the lowest index
		m.lastReflashTime = 0;
		EngineActive.engineActive.sendBroadcast(
				new Intent(Intent.ACTION_CLOSE_SYSTEM_DIALOGS).putExtra("reason", "homekey"));
		idle();
		assertTrue(top(), top().startsWith("PlayHaven"));
		assertEquals(7, EngineActive.FullSceneAdShowTimes());
	}

	@Test
	public void rewardedVideoPlaysReportsCompletionAndKeepsTheDailyLimit() throws Exception {
		Game g = Game.start(false);
		assertTrue(EngineActive.IsVideoADReady());
		// A limit of 1 makes this first video use up the day's quota.
		g.admgr().videotimes_daylimit = 1;
		EngineActive.ShowVideoAD();
		// At 2900 ms the video is still on screen and nothing is reported; by 3100 ms completion
		// has been told as true.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
		assertTrue(top(), top().startsWith("Vungle video"));
		assertFalse(g.told().contains("nativeOnVideoAdCompleted"));
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		assertTrue(g.told(), g.told().contains("game: nativeOnVideoAdCompleted(true)"));
		idle();
		assertTrue(g.admgr().lVideoAd.get(0).IsVideoReady());
		// The provider itself is ready again, but the spent quota makes the engine report not
		// ready.
		assertFalse(EngineActive.IsVideoADReady());
	}

	@Test
	public void backKeyClosesTheChartboostAdOnScreen() throws Exception {
		Game g = Game.start(false);
		close();
		// One below Chartboost's index, so the next search upward lands on it.
		g.admgr().fullAdShowIndex = ((ChartBoost) g.admgr().lFullAd.get(4)).index - 1;
		EngineActive.ShowFullSceneAd();
		idle();
		assertTrue(top(), top().startsWith("Chartboost"));
		// The back key must be consumed by the ad, closing it without finishing the activity.
		assertTrue(g.activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK)));
		idle();
		assertEquals("", top());
		assertFalse(g.admgr().lFullAd.get(4).IsShow());
		assertFalse(g.activity.isFinishing());
	}

	@Test
	public void rotationAndVideoQuotaSurviveARestart() throws Exception {
		ActivityController<ArcherSaga> c = Robolectric.buildActivity(ArcherSaga.class).setup();
		idle();
		AdMgr m = c.get().admgr;
		close();
		EngineActive.ShowFullSceneAd();
		idle();
		close();
		EngineActive.ShowVideoAD();
		Game.settle();
		c.pause();
		String[] f = new String(Files.readAllBytes(c.get().getFileStreamPath("wd1_admgr.cfg").toPath())).split(",");
		// The file holds four comma-separated fields: rotation time, the index of the current full
		// ad, last video time, and videos left (9 after one watched).
		assertEquals(Arrays.asList("" + m.lastReflashTime, "" + ((Admob) m.lFullAd.get(2)).index, "" + m.lastVideoTime, "9"), Arrays.asList(f));
		AdMgr m2 = Robolectric.buildActivity(ArcherSaga.class).setup().get().admgr;
		idle();
		assertEquals(m.lastReflashTime, m2.lastReflashTime);
		assertEquals(9, m2.lastVideoLeft);
		int saved = Integer.parseInt(f[1]);
		// A restart resumes the rotation at the smallest loaded index above the saved one.
		assertEquals(m2.validFullAd.keySet().stream().filter(k -> k > saved).min(Integer::compare).get().intValue(), m2.fullAdShowIndex);
	}

	@Test
	public void bannerPickFollowsWeights() throws Exception {
		AdMgr m = mgr(null, 172800);
		m.showAd();
		// With no banner loaded, showAd leaves showBannAd off.
		assertFalse(m.showBannAd);
		Ban zero = new Ban(0), a = new Ban(5), b = new Ban(5), failed = new Ban(5);
		for (Ban x : new Ban[] { zero, a, b, a })
			m.onBannerAdFinish(x, true, x.seed);
		m.onBannerAdFinish(failed, false, 5);
		// Weights 0 + 5 + 5 = 10: the repeated a and the failed banner add nothing.
		assertEquals(10, m.randomBarSeed);
		assertEquals(Arrays.asList(zero, a, b), m.validBannerAd);
		for (int i = 0; i < 100; i++) {
			m.showAd();
			// Each pick shows exactly one banner; the weight-0 banner is never picked.
			assertTrue(a.on ^ b.on);
		}
		assertEquals(0, zero.shows);
		assertTrue(a.shows > 0 && b.shows > 0);
		m.hideAd();
		assertFalse(a.on || b.on || m.showBannAd);
	}

	@Test
	public void fullAdRotationOrderWrapAndFailures() throws Exception {
		AdMgr m = mgr(null, 172800);
		m.showFullAd(true);
		// With nothing loaded the index stays -1.
		assertEquals(-1, m.fullAdShowIndex);
		Full a = new Full(), b = new Full(), c = new Full(), d = new Full(), dup = new Full(), early = new Full();
		m.onFullAdFinish(a, true, 3);
		m.onFullAdFinish(b, true, 1);
		m.onFullAdFinish(c, true, 50);
		m.onFullAdFinish(d, true, 51);
		m.onFullAdFinish(dup, true, 3);
		m.onFullAdFinish(early, true, -1);
		// A second ad under an index already taken, and an index of -1, are both ignored.
		assertFalse(m.validFullAd.containsValue(dup) || m.validFullAd.containsValue(early));
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < 5; i++) {
			m.showFullAd(true);
			order.add(m.fullAdShowIndex);
		}
		// Indices are visited in rising order from -1 and wrap from 51 back to 1, so b is shown
		// twice.
		assertEquals(Arrays.asList(1, 3, 50, 51, 1), order);
		assertEquals(1, d.shows);
		assertEquals(2, b.shows);
		// on screen: no advance
		b.on = true;
		m.showFullAd(true);
		assertEquals(1, m.fullAdShowIndex);
		assertEquals(2, b.shows);
		b.on = false;
		// showFullAd(false) does not move the rotation.
		m.showFullAd(false);
		assertEquals(1, m.fullAdShowIndex);
		// A failure removes index 3, so the search from 1 goes on to 50.
		m.onFullAdFinish(a, false, 3);
		m.showFullAd(true);
		assertEquals(50, m.fullAdShowIndex);
		assertEquals(1, a.shows);
		// every loaded index above 50: the search still ends
		AdMgr high = mgr(null, 172800);
		high.onFullAdFinish(a, true, 60);
		high.onFullAdFinish(b, true, 61);
		// Run on a daemon thread with a 5-second join, so a search that never ends fails the test
		// instead of hanging it.
		Thread t = new Thread(() -> high.showFullAd(true));
		t.setDaemon(true);
		t.start();
		t.join(5000);
		assertFalse(t.isAlive());
		assertEquals(60, high.fullAdShowIndex);
	}

	@Test
	public void localDataReadBackAndTwoDayReset() throws Exception {
		// A reflash window of -1 keeps the saved values; missing video fields read as 0 time and
		// 10 left.
		AdMgr m = mgr("5,7", -1);
		assertEquals(5, m.lastReflashTime);
		assertEquals(7, m.fullAdShowIndex);
		assertEquals(0, m.lastVideoTime);
		assertEquals(10, m.lastVideoLeft);
		// An unreadable field drops both the time and the index back to their defaults.
		m = mgr("x,1", -1);
		assertEquals(0, m.lastReflashTime);
		assertEquals(-1, m.fullAdShowIndex);
		// Time 5 is older than the two-day window, so the index resets and the time becomes now,
		// within 5 seconds; the videos-left field is still read.
		m = mgr("5,7,9,3", 172800);
		assertEquals(-1, m.fullAdShowIndex);
		assertEquals(now(), m.lastReflashTime, 5);
		assertEquals(3, m.lastVideoLeft);
		// A rotation 100 seconds old is kept.
		m = mgr((now() - 100) + ",7", 172800);
		assertEquals(7, m.fullAdShowIndex);
		// OnHome resets an old rotation unless its current ad is on screen
		Full f = new Full();
		m.onFullAdFinish(f, true, 7);
		m.lastReflashTime = 0;
		f.on = true;
		m.OnHome();
		assertEquals(7, m.fullAdShowIndex);
		f.on = false;
		m.OnHome();
		assertEquals(-1, m.fullAdShowIndex);
	}

	@Test
	public void videoOrderPickAndDailyLimit() throws Exception {
		AdMgr m = mgr(null, 172800);
		Vid a = new Vid(5), b = new Vid(2), c = new Vid(9), none = new Vid(-1), e = new Vid(2);
		c.ready = false;
		for (Vid v : new Vid[] { a, b, c, none, e })
			m.AddVideoAd(v);
		// Sorted by index with ties kept in adding order; the index -1 entry is dropped and the
		// unready c stays.
		assertEquals(Arrays.asList(b, e, a, c), m.lVideoAd);
		m.lastVideoTime = now();
		m.lastVideoLeft = 3;
		List<VideoAdObj> picks = new ArrayList<>();
		for (int i = 0; i < 3; i++) {
			assertTrue(m.isVideoAdReady());
			m.showVideoAd();
			picks.add(m.lastVideoAd);
		}
		// With a quota of 3, the picks go a, b, a, and then nothing is ready.
		assertEquals(Arrays.asList(a, b, a), picks);
		assertFalse(m.isVideoAdReady());
		// new day: quota back to the limit
		m.videotimes_daylimit = 4;
		// A day-old last video time refills the quota to the daily limit when readiness is
		// checked.
		m.lastVideoTime = now() - 86400;
		assertTrue(m.isVideoAdReady());
		assertEquals(4, m.lastVideoLeft);
		b.on = true;
		m.showVideoAd();
		// With b on screen, the pick goes to a.
		assertEquals(2, a.shows);
		b.on = a.ready = b.ready = e.ready = false;
		// A quota left over does not help when no provider is ready.
		assertFalse(m.isVideoAdReady());
	}
}
