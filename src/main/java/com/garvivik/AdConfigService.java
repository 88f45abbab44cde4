/*
 * Runs as a background thread that fetches a per-package ad configuration (locale-specific, with a
 * backup host), compares its ad entries with those cached from the previous run, and posts a
 * notification for each ad whose resources get prepared. launch starts a worker only when none is
 * running. run checks whether the schedule interval has passed, calls syncConfigs, then rearms a
 * Timer through scheduleNext so that launch runs again later. State is shared through static
 * fields and through the file at remoteCfgPath, which holds the previous download until the new
 * one overwrites it.
 */
package com.garvivik;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.widget.RemoteViews;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public final class AdConfigService extends Thread {
	/**
	 * Set in run from the default locale's country and the package name, then read by syncConfigs.
	 */
	public static String cfgUrl;
	public static String cfgBackupUrl;
	/**
	 * Filled in run from AdFileUtils.getAppData; syncConfigs downloads from it when the config's
	 * [php] value is nonzero.
	 */
	public static String appDataDir;
	static Context appContext;
	/**
	 * The running worker, or null when there is none. launch creates a thread only while this is
	 * null and run clears it when finished, so a launch during a run starts nothing.
	 */
	static AdConfigService instance = null;
	/**
	 * The pending relaunch timer. scheduleNext only creates one while this is null, and the task
	 * clears it before relaunching, so at most one is pending.
	 */
	static Timer timer = null;
	/**
	 * Package override passed to launch. When it is non-null, run skips the interval check and
	 * puts it in the URLs, and showNotification neither checks nor marks ads.
	 */
	static String packetName = null;
	
	/**
	 * Cached file named remote under the base dir. It is first read as the previous state, then
	 * overwritten by the new download.
	 */
	private String remoteCfgPath = "";
	/**
	 * Ads whose version matches the cached copy, or every cached ad when the download yields none.
	 * They are prepared with false.
	 */
	private HashMap<String, AdConfig2> unchangedCfgs = new HashMap<String, AdConfig2>();
	/**
	 * Ads that are new or whose version changed. They are prepared with true.
	 */
	private HashMap<String, AdConfig2> updatedCfgs = new HashMap<String, AdConfig2>();
	
	private AdConfigService(Context context, String packetname){
		appContext = context;
		packetName = packetname;
	}
	
	/**
	 * Initialises the file utilities and schedule on every call, then starts a worker only if none
	 * exists. If construction or start throws, instance is reset so a later call can try again.
	 */
	public static void launch(Context context, String testPacket) {
		synchronized("EXAMPLEZONE") {
			AdFileUtils.init(context);
			AdSchedule.load(context);
	        if (instance == null) {
	        	try {
	        		instance = new AdConfigService(context, testPacket);
	        		instance.start();
	        	} catch(Exception e) {
	        		instance = null;
	        	}
	        }
        }
	}
	
	/**
	 * Intervals under two minutes (120000 ms), zero included, become four hours. For example, an
	 * interval of 60000 ms gives a relaunch after 14400000 ms. Nothing happens if a timer is
	 * already pending.
	 */
	private void scheduleNext(){
		if (timer == null) {
			timer = new Timer();
			long next = AdSchedule.interval;
			if (next < 2 * 60 * 1000)
				next = 4 * 60 * 60 * 1000; // default 4 hours
				 	
			timer.schedule(new TimerTask() {
				
				public void run() {
					// Cancelling and clearing the timer before relaunching lets the next run's
					// scheduleNext create a fresh one.
					timer.cancel();
					timer = null;
					AdConfigService.launch(appContext, AdConfigService.packetName);
				}
			}, next);
		}
	}
	

	public void run() {
		
		remoteCfgPath = AdFileUtils.getBaseDir() + "remote";
		
		String pktname = appContext.getApplicationInfo().packageName;
		
		if (packetName != null)
			pktname = packetName;
		
		
		// Any country code containing CN selects the zh path and every other country the en path.
		// The file name is the package name plus .dat.
		if (Locale.getDefault().getCountry().indexOf("CN") >= 0){
			cfgUrl = "http://cfg.adhost.example/android/ads/cfg/zh/" + pktname + ".dat";
			cfgBackupUrl = "http://cfgbk.adhost.example/android/ads/cfg/zh/" + pktname + ".dat";
		}else{
			cfgUrl = "http://cfg.adhost.example/android/ads/cfg/en/" + pktname + ".dat";
			cfgBackupUrl = "http://cfgbk.adhost.example/android/ads/cfg/en/" + pktname + ".dat";
		}
		
		appDataDir = AdFileUtils.getAppData(appContext);
		
		boolean bUpdated = false;
		
		try{
			// Without the icz_notification layout no notification can be built, so the run stops
			// here and this path schedules no timer.
			if (AdResources.getLayoutId(appContext, "icz_notification") == 0)
				return;
			// Only the run without an override honours the interval, and a lastTime of zero is
			// first initialised. For example, with lastTime 1000, interval 3600000 and now 5000,
			// 5000 < 3601000, so the run persists the schedule and rearms instead of syncing.
			if (packetName == null) {
				long now = System.currentTimeMillis();
				if (AdSchedule.lastTime == 0)
					AdSchedule.update(appContext, true);
				long nextTime = AdSchedule.lastTime + AdSchedule.interval;
				if (now < nextTime) {
					instance = null;
					AdSchedule.update(appContext, false);
					scheduleNext();
					return;
				}
			}
			
			// A true result restamps the schedule. Exceptions above are swallowed so the run still
			// reaches the rearm below.
			bUpdated = syncConfigs();
			
			if (bUpdated)
				AdSchedule.update(appContext, true);
		}catch(Exception e){
		}
		
		// Clearing instance before rearming lets the timer's launch create a new worker.
		instance = null;
		scheduleNext();
	}

	/**
	 * Returns true when ads were processed without an exception, or early when the interval only
	 * refreshes the schedule. Returns false on a read error of the new file, when the Play store
	 * rule defers ads, or when preparing an ad throws.
	 */
	private boolean syncConfigs(){
		boolean bResult = false;
		HashMap<String, AdConfig2> localMap = new HashMap<String, AdConfig2>();
		
		String localCfg = null;
		
		try {
			// The previous download is read first as the baseline. If reading fails, the cached
			// file is deleted so the next run starts with no baseline.
			File file = new File(remoteCfgPath);
			if (file.exists()) {
				FileInputStream fin = new FileInputStream(file);
				byte[] buffer = new byte[fin.available()];
				fin.read(buffer);
				localCfg = new String(buffer);
				fin.close();
			}
		} catch (IOException e) {
			File file= new File(remoteCfgPath);
			if(file.exists())	
				file.delete();

			e.printStackTrace();
		}
		
		int cfgnum = 0;
		// At most two entries, numbered 1 and 2, are parsed, stopping at the first number without
		// an app URL. Only entries whose saved version loads are kept, keyed by package.
		if (localCfg != null) {
			while (cfgnum < 2) {
				cfgnum += 1;
				if (!AdConfig2.hasAppUrl(localCfg, cfgnum))
					break;
				AdConfig2 cfg = new AdConfig2(localCfg, cfgnum);
				if (cfg.loadVersion())
					localMap.put(cfg.packet, cfg);
			}
		}
		
		String cfgs = null;
		// The backup URL is tried only if the primary download fails. Both overwrite
		// remoteCfgPath, which is why the baseline was read into memory first.
		if (AdFileUtils.downloadFile(cfgUrl, remoteCfgPath) || AdFileUtils.downloadFile(cfgBackupUrl, remoteCfgPath)) {
			try {
				File file = new File(remoteCfgPath);
				if(file.exists()){
					FileInputStream fin = new FileInputStream(file);
					byte[] buffer = new byte[fin.available()];
					fin.read(buffer);
					cfgs = new String(buffer);
					
					fin.close();
				}
				
				if (cfgs != null) {
					String php = AdConfig2.extractValue(cfgs, "[php]");
					// If the second download fails, the text of the first download is kept.
					if (php != null && php.length() > 0 && Integer.parseInt(php) != 0) {
						if (AdFileUtils.downloadFile(appDataDir, remoteCfgPath)) { // [php] set: the config is fetched again from appDataDir
							File file1 = new File(remoteCfgPath);
							if(file1.exists()){
								FileInputStream fin = new FileInputStream(file1);
								byte[] buffer = new byte[fin.available()];
								fin.read(buffer);
								cfgs = new String(buffer);
								
								fin.close();
							}
						}
					}
				}
			} catch (IOException e) {
				e.printStackTrace();
				// A read error here ends the sync with false before any ad is shown.
				return bResult;
			}
		}
		
		HashMap<String, AdConfig2> curMap = new HashMap<String, AdConfig2>();
		cfgnum = 0;
		// New entries are parsed the same way as the baseline, but without loading a saved
		// version.
		if (cfgs != null) {
			while (cfgnum < 2) {
				cfgnum += 1;
				if (!AdConfig2.hasAppUrl(cfgs, cfgnum))
					break;
				AdConfig2 cfg = new AdConfig2(cfgs, cfgnum);
				curMap.put(cfg.packet, cfg);
			}
		}
		// Each new entry is compared with the baseline by version: equal goes to unchanged, while
		// different or absent goes to updated, and matched baseline entries are removed. If
		// nothing was parsed, every baseline entry becomes unchanged and the baseline is emptied,
		// so nothing is deleted below.
		if (curMap.size() > 0) {
			for (String key : curMap.keySet()) {
				AdConfig2 curConfig = curMap.get(key);
				AdConfig2 localConfig = localMap.get(key);
				if (localConfig != null) {
					if (localConfig.version.equals(curConfig.version))
						unchangedCfgs.put(key, curConfig);
					else
						updatedCfgs.put(key, curConfig);
					localMap.remove(key);
				} else {
					updatedCfgs.put(key, curConfig);
				}
			}
		} else {
			for (String key : localMap.keySet()) {
				AdConfig2 localConfig = localMap.get(key);
				if (localConfig != null)
					unchangedCfgs.put(key, localConfig);
			}
			localMap.clear();
		}
		
		// Baseline entries still left are ads no longer in the config, so their resource folders
		// under the base dir are removed.
		for (String key : localMap.keySet()) {
			AdConfig2 localConfig = localMap.get(key);
			if (localConfig != null)
				AdFileUtils.deleteDir(AdFileUtils.getBaseDir() + localConfig.packet + "/");
		}
		boolean isGooglePlay = false;
		// Ads for packages already installed are dropped from both maps. The same pass notes
		// whether com.android.vending is installed.
		List<PackageInfo> packs = appContext.getPackageManager().getInstalledPackages(0);
		for (int i = 0; i < packs.size(); i++) {
			PackageInfo pack = packs.get(i);
			if (unchangedCfgs.containsKey(pack.packageName)) {
				unchangedCfgs.remove(pack.packageName);
			} else if (updatedCfgs.containsKey(pack.packageName)) {
				updatedCfgs.remove(pack.packageName);
			}
			if (!isGooglePlay && pack.packageName.equals("com.android.vending")) {
				isGooglePlay = true;
			}
		}
		
		// For the run without an override, [interval] replaces the stored interval. An interval of
		// 0 returns true with no ads shown, as does a previous interval of zero or less while
		// lastTime plus the new interval is still ahead. With com.android.vending installed and
		// [forcead] at 0, lastTime advances one interval, is saved, and false is returned.
		if (packetName == null && cfgs != null) {
			long lastinterval = AdSchedule.interval;
			String interval = AdConfig2.extractValue(cfgs, "[interval]");
			if (interval != null)
				AdSchedule.interval = Long.parseLong(interval);
			if (AdSchedule.interval == 0) return true;
			if (lastinterval <= 0) {
				long nextTime = AdSchedule.lastTime + AdSchedule.interval;
				if (System.currentTimeMillis() < nextTime) return true;
			}
			if (isGooglePlay && Integer.parseInt(AdConfig2.extractValue(cfgs, "[forcead]")) == 0) {
				AdSchedule.lastTime += AdSchedule.interval;
				AdSchedule.update(appContext, false);
				return false;
			}
		}
		
		try {
			// check whether resources need downloading or not
			bResult = true;
			// Each ad that prepares saves its version, which becomes the next run's baseline, and
			// then gets a notification. An exception makes the result false, but notifications
			// already shown stay.
			for (String key : unchangedCfgs.keySet()) {
				AdConfig2 curConfig = unchangedCfgs.get(key);
				if (Ad.prepareAd(curConfig, false)) {
					curConfig.saveVersion();
					showNotification(curConfig);
				}
			}
			for (String key : updatedCfgs.keySet()) {
				AdConfig2 curConfig = updatedCfgs.get(key);
				if (Ad.prepareAd(curConfig, true)) {
					curConfig.saveVersion();
					showNotification(curConfig);
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			bResult = false;
		}

		return bResult;
	}
	
	/**
	 * adIndex is both the notification id and the PendingIntent request code, so a later ad with
	 * the same index replaces the earlier one.
	 */
	@SuppressWarnings("deprecation")
	private void showNotification(AdConfig2 cfg) {		
		if (cfg == null || cfg.notification == AdConfig2.NotifyType.notification_no)
			return;
		
		if (packetName == null && AdFileUtils.isChecked(cfg.packet)) // checked by automatic update thread
			return;
		
		String strPath = AdFileUtils.getBaseDir() + cfg.packet + "/";
		NotificationManager mNotificationManager = (NotificationManager) appContext.getSystemService(Context.NOTIFICATION_SERVICE);
		// The text falls back from the device language to en, then to an empty string.
		String strNotificationText = cfg.notifyTexts.get(Locale.getDefault().getLanguage());
		if(strNotificationText == null) {
			strNotificationText = cfg.notifyTexts.get("en");
			if(strNotificationText == null)
				strNotificationText = "";
		}
		
		Intent notificationIntent = null;
		if(cfg.notification == AdConfig2.NotifyType.notification_banner) { // open the app's store or web page
			boolean isGooglePlay = false;
			Uri uri = Uri.parse(cfg.appUrl);
			// Store links open in com.android.vending when it is installed. Otherwise the
			// package's web product page is opened, and other URLs open with a plain view intent.
			if (cfg.appUrl.startsWith("market://") || cfg.appUrl.startsWith("https://play.google.com")) {
				List<PackageInfo> packs = appContext.getPackageManager().getInstalledPackages(0);
				for (int i = 0; i < packs.size(); i++) {
					if (packs.get(i).packageName.equals("com.android.vending")) {
						notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
						notificationIntent.setPackage("com.android.vending");
						isGooglePlay = true;
						break;
					}
				}
				if (!isGooglePlay) {
					uri = Uri.parse("http://market.adhost.example/product.php?pkgname=" + cfg.packet);
					notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
				}
			} else {
				notificationIntent = new Intent(Intent.ACTION_VIEW, uri);
			}
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
			notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
		} else if(cfg.notification == AdConfig2.NotifyType.notification_fullad) {
			// A full ad needs a resource URL and opens EngineAd with the zip path, ad index and
			// config path as extras. Without the URL no intent is built and the method returns
			// below.
			if (cfg.resUrl != null && cfg.resUrl.length() != 0) {
				notificationIntent = new Intent();
				notificationIntent.putExtra("adPath", strPath +"ad.zip" );
				notificationIntent.putExtra("adID", cfg.adIndex);
				notificationIntent.putExtra("remoteCfg", remoteCfgPath);
				notificationIntent.setClass(appContext, EngineAd.class);
				notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
	            notificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			}
		}
		
		if (notificationIntent == null)
			return;
		PendingIntent contentIntent = PendingIntent.getActivity(appContext, cfg.adIndex, notificationIntent, PendingIntent.FLAG_UPDATE_CURRENT);
		Notification notification = new Notification(android.R.drawable.ic_dialog_info, strNotificationText, System.currentTimeMillis());
		notification.contentView = new RemoteViews(appContext.getPackageName(), AdResources.getLayoutId(appContext, "icz_notification"));
		notification.contentView.setTextViewText(AdResources.getId(appContext, "text"), strNotificationText);

		// A banner ad tries banner.png from ad.zip, then icon.png, while a full ad uses icon.png
		// only. If no image is found, the text stays without a picture.
		if (cfg.resUrl != null && cfg.resUrl.length() != 0) {
			BitmapDrawable bd = null;
			String absolutePath = strPath + "ad.zip";
			if (cfg.notification == AdConfig2.NotifyType.notification_banner)
				bd = AdFileUtils.loadZipImage(absolutePath, "banner.png");
			if (bd == null || cfg.notification == AdConfig2.NotifyType.notification_fullad)
				bd = AdFileUtils.loadZipImage(absolutePath, "icon.png");
			if (bd != null)
				notification.contentView.setImageViewBitmap(AdResources.getId(appContext, "image"), bd.getBitmap());
		}
		
		notification.contentIntent = contentIntent;

		mNotificationManager.notify(cfg.adIndex, notification);
		
		// mark as checked
		if (packetName == null) // checked by automatic update thread
			AdFileUtils.markChecked(cfg.packet);
	}

}
