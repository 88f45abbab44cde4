package com.garvivik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.engine.Game;
import com.garvivik.ArcherSaga.R;

import java.io.File;
import java.nio.file.Files;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class NotificationAdTest {
	static final String APP = "com.garvivik.ArcherSaga", HOUSE = "com.example.archerhouse";
	Activity activity;
	ShadowNotificationManager nm;

	void start() throws Exception {
		activity = Game.start(true).activity;
		nm = shadowOf((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE));
	}

	// ShowNotification, then settles until the service's thread has finished
	void show(String packet) throws Exception {
		((NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE)).cancelAll();
		Ad.ShowNotification(activity, packet);
		// At most 15 rounds; the assertion then fails the test rather than read half-posted
		// notifications.
		for (int i = 0; i < 15 && AdConfigService.instance != null; i++)
			Game.settle();
		assertNull(AdConfigService.instance);
	}

	Intent intentOf(Notification n) {
		// The intent the PendingIntent wraps, read without sending it.
		return shadowOf(n.contentIntent).getSavedIntent();
	}

	File cache(String name) {
		return new File(activity.getApplicationInfo().dataDir, "ads_cache/" + name);
	}

	@Test
	public void showNotificationPostsTheConfigsNotifications() throws Exception {
		start();
		show(APP);
		Notification n = nm.getNotification(1);
		assertNotNull(n);
		assertEquals("Try Archer House, free!", n.tickerText.toString());
		assertEquals(R.layout.icz_notification, n.contentView.getLayoutId());
		View v = n.contentView.apply(activity, null);
		assertEquals("Try Archer House, free!", ((TextView) v.findViewById(R.id.text)).getText().toString());
		Intent it = intentOf(n);
		assertEquals(EngineAd.class.getName(), it.getComponent().getClassName());
		assertEquals(cache(HOUSE + "/ad.zip"), new File(it.getStringExtra("adPath")));
		assertEquals(1, it.getIntExtra("adID", 0));
		assertEquals(cache("remote"), new File(it.getStringExtra("remoteCfg")));

		Intent web = intentOf(nm.getNotification(2));
		assertEquals(Intent.ACTION_VIEW, web.getAction());
		assertEquals(Uri.parse("http://www.arrowquest.example/"), web.getData());
	}

	@Test
	public void engineAdShowsTheAdImageAndATapOpensTheApp() throws Exception {
		start();
		show(APP);
		Intent it = intentOf(nm.getNotification(1));
		EngineAd ad = Robolectric.buildActivity(EngineAd.class, it).setup().get();
		ImageView img = ad.findViewById(1);
		BitmapDrawable d = (BitmapDrawable) img.getDrawable();
		assertEquals(480, d.getBitmap().getWidth()); // ad.jpg, not gift.png
		assertEquals(320, d.getBitmap().getHeight());
		// Drains earlier starts, so the next one read comes from the click.
		while (shadowOf(ad.getApplication()).getNextStartedActivity() != null)
			;
		img.performClick();
		Intent open = shadowOf(ad.getApplication()).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, open.getAction());
		assertEquals(Uri.parse("http://market.adhost.example/product.php?pkgname=" + HOUSE), open.getData());
		assertTrue(ad.isFinishing());
		// the config file is gone: the screen opens with no ad
		new File(it.getStringExtra("remoteCfg")).delete();
		assertNull(((ImageView) Robolectric.buildActivity(EngineAd.class, it).setup().get().findViewById(1)));
	}

	@Test
	public void unchangedPacketIsKeptTextFollowsLanguageAndInstalledAppIsSkipped() throws Exception {
		start();
		show(APP);
		File zip = cache(HOUSE + "/ad.zip");
		// A marker in place of the cached zip: fetching the same packet again would overwrite it.
		Files.write(zip.toPath(), "marker".getBytes());
		Locale locale = Locale.getDefault();
		try {
			Locale.setDefault(Locale.FRENCH);
			show(APP);
			assertEquals("Essayez Archer House !", nm.getNotification(1).tickerText.toString());
			assertEquals("marker", new String(Files.readAllBytes(zip.toPath())));
			// German is expected to fall back to the English text.
			Locale.setDefault(Locale.GERMAN);
			show(APP);
			assertEquals("Try Archer House, free!", nm.getNotification(1).tickerText.toString());
		} finally {
			// The default locale is JVM-wide, so it is restored even when an assertion fails.
			Locale.setDefault(locale);
		}

		PackageInfo pi = new PackageInfo();
		pi.packageName = HOUSE;
		pi.applicationInfo = new ApplicationInfo();
		pi.applicationInfo.packageName = HOUSE;
		shadowOf(activity.getPackageManager()).installPackage(pi);
		show(APP);
		assertNotNull(nm.getNotification(2));
		// With the advertised app installed its ad is skipped, but the web notification is still
		// posted.
		assertNull(nm.getNotification(1));
	}

	// the automatic run (no packet) syncs when lastTime + interval is past
	void due() {
		// lastTime 1 plus interval 0 is long past, so the update counts as due.
		AdSchedule.lastTime = 1;
		AdSchedule.interval = 0;
		AdSchedule.update(activity, false);
	}

	@Test
	public void automaticRunNotifiesACheckedPacketOnlyOnce() throws Exception {
		start();
		due();
		show(null);
		assertNotNull(nm.getNotification(1));
		assertTrue(AdFileUtils.isChecked(HOUSE));
		due();
		show(null);
		assertTrue(AdSchedule.lastTime > 1); // synced
		// The first run checked the packet, so the second syncs but posts nothing.
		assertEquals(0, nm.size());
	}

	@Test
	public void offlineAutomaticRunShowsTheCachedAdsAndSyncs() throws Exception {
		start();
		show(APP);
		// Offline from here: the ad cached by the show above must still be notified.
		host.AdServer.stop();
		due();
		show(null);
		assertNotNull(nm.getNotification(1));
		assertTrue(AdSchedule.lastTime > 1);
	}
}
