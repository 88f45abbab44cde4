/*
 * Runs an interstitial and quit-dialog ad system that is driven by a remote text config. Start
 * sets up the analytics trackers and the schedule, then starts a one-off Ad thread. That thread's
 * run downloads the config, sorts each listed ad into changed or unchanged against the cached
 * copy, deletes the cached folders of dropped ads and drops ads for apps already installed.
 * loadNextAd then picks one ad on a background thread, downloads its zip if needed and stores its
 * image as the pending ad; ShowAd and ShowQuitAd move the pending ad into the ready slot before
 * building a dialog around it. All state is static and shared by the config thread, the loader
 * threads, the UI callbacks and the native bridge, whose click and show calls are forwarded
 * through a Handler.
 */
package com.garvivik;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Handler;
import android.os.Message;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.Surface;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

/**
 * Serves both as the config-loading thread (run) and as a short-lived helper. Every constructor
 * call rebinds the shared context, so the static entry points build throwaway instances for that
 * side effect and to reach the instance methods loadNextAd and showQuitDialog.
 */
public class Ad extends Thread {

    /**
     * Path of the cached config file, set in run to the base directory plus "remote". The cached
     * copy and each fresh download are both written here, so a successful download overwrites the
     * cache read at the start of loadConfig.
     */
    private static String cfgFilePath = "";
    /**
     * Primary and backup config URLs, built in run from the locale and packetName; loadConfig
     * tries the backup only when the primary download fails.
     */
    public static String cfgUrl;
    public static String cfgBackupUrl;
    /**
     * Produced by AdFileUtils.getDeviceInfo and used by loadConfig as a download URL, whose
     * response replaces the config when the config's [php] value is non-zero.
     */
    public static String deviceInfo;

    /**
     * The config thread started by Start. run sets it back to null at its end, so a later Start
     * call can launch a fresh thread, while calls made during a run start nothing.
     */
    static Ad instance = null;
    /**
     * Replaced by every Ad constructor call, so dialogs and clicks use whichever context was
     * passed last; showQuitDialog's quit button casts it to Activity.
     */
    static Context appContext;
    static String packetName;
    /**
     * Receives OnAdLoaded from loader threads and OnAdShowed/OnAdDismissed from the UI; every call
     * site checks it for null.
     */
    static AdListener listener;
    /**
     * Created once, by the first Ad constructor, and bound to that thread's Looper.
     */
    static Handler jniHandler = null;

    /**
     * The ready slot holds the ad the dialogs display, and whose URL and package their click
     * handlers report at click time.
     */
    private static BitmapDrawable readyAdImage = null;//当前广告
    static String readyAdUrl = null;
    static String readyAdPackName = null;

    /**
     * Filled by setPendingAd from loader threads and moved into the ready slot by promotePendingAd
     * just before a dialog is built, so a load finishing while a dialog is open does not change
     * what that dialog reports.
     */
    private static BitmapDrawable pendingAdImage = null;//下一个广告
    private static String pendingAdUrl = null;
    private static String pendingAdPackName = null;

    /**
     * True when the default locale's country contains "CN"; it picks the zh or the en config path
     * in run.
     */
    private static boolean isChinese = false;

    /**
     * Package of the entry with index 1 in the last parsed config; loadNextAd gives it priority
     * over the other ads.
     */
    private static String firstAppName = "";

    /**
     * Counts loads that chose a config. loadNextAd uses its parity to decide whether the first app
     * is reused, and its half to rotate among the other ready ads; ResetAd sets it back to 0.
     */
    private static int rotationCount = 0;

    /**
     * Created once in Start and null until then, so every report checks the tracker before
     * sending.
     */
    static Tracker showAdTracker = null;
    private static Tracker quitAdTracker = null;
    private static Tracker jniAdTracker = null;

    /**
     * Set by the first loadNextAd run; when loadConfig later finishes with this set, it loads
     * again from the rebuilt maps.
     */
    private static boolean reloadPending = false;
    /**
     * True while ShowAd's dialog is open; ShowAd refuses to open a second one.
     */
    static boolean adShowing = false;

    /**
     * Defaults used until a config supplies a value, and restored when a value fails to parse:
     * 172800 s is 48 hours and 300 s is 5 minutes. The Get methods expose them to the host app.
     */
    private static int fullAdResetSec = 172800;
    private static int fullAdIntervalSec = 300;
    private static int jniAdIntervalSec = 300;
    private static int videoTimesDayLimit = 10;

    /**
     * Configs keyed by package. Unchanged ones have the same version as the cached config; changed
     * ones are new or have a new version. loadConfig rebuilds both maps, and loadNextAd moves an
     * entry from changed to unchanged once its zip is downloaded. SetJniAd and the native reports
     * look up only the unchanged map.
     */
    private static HashMap<String, AdConfig2> unchangedCfgs = new HashMap<String, AdConfig2>();
    private static HashMap<String, AdConfig2> changedCfgs = new HashMap<String, AdConfig2>();

    private static GoogleAnalytics analytics = null;

    /**
     * Stops showQuitDialog from opening a second quit ad dialog; the dismiss listener clears it.
     */
    static boolean quitDialogShowing = false;

    @SuppressLint("ShowToast")
    public static void Start(Context context, AdListener adListener, String packetName, boolean check) {
        if (check) {
            int resId = AdResources.getLayoutId(context, "icz_notification");
            if (resId == 0) {
                Toast.makeText(context, "缺少资源 res/layout/icz_notification.xml", Toast.LENGTH_LONG).show();
            }
        }

        listener = adListener;
        if (packetName != null && packetName.length() > 0) {
            Ad.packetName = packetName;
        } else {
            Ad.packetName = context.getApplicationInfo().packageName;
        }

        // Locks on an interned string literal, so any code synchronising on the same literal
        // shares this lock; it serialises the setup and the thread start.
        synchronized ("ADSDK_LOCK") {
            AdFileUtils.init(context);
            if (context != null) {
                analytics = GoogleAnalytics.getInstance(context);
                if (quitAdTracker == null) {
                    quitAdTracker = analytics.newTracker("UA-00000000-13");
                }
                if (jniAdTracker == null) {
                    jniAdTracker = analytics.newTracker("UA-00000000-16");
                }
                if (showAdTracker == null) {
                    showAdTracker = analytics.newTracker("UA-00000000-12");
                }

                Tracker defaultTracker = analytics.newTracker("UA-00000000-14");
                defaultTracker.setScreenName(AdResources.screenName);
                defaultTracker.send(new HitBuilders.AppViewBuilder().build());

                boolean haveGooglePlay = false;
                // Detects Google Play by scanning every installed package for its package name.
                List<PackageInfo> lps = context.getPackageManager().getInstalledPackages(0);
                for (int i = 0; i < lps.size(); ++i) {
                    String strPn = lps.get(i).packageName;
                    if (strPn.equals("com.android.vending")) {
                        haveGooglePlay = true;
                        break;
                    }
                }
                Tracker playTracker = analytics.newTracker("UA-00000000-15");
                playTracker.setScreenName((haveGooglePlay ? "google play: yes" : "google play: no"));
                playTracker.send(new HitBuilders.AppViewBuilder().build());
            }

            // Loads the saved schedule. A lastSync of 0 means no sync was ever recorded, so the
            // first sync is forced here, and again in run if it is still 0.
            AdSchedule.load(context);
            if (AdSchedule.lastSync == 0) {
                AdSchedule.sync(context, true);
            }

            // Only one config thread runs at a time; if construction or start throws, instance is
            // cleared so the next Start can retry.
            if (instance == null) {
                try {
                    instance = new Ad(context);
                    instance.start();
                } catch (Exception e) {
                    instance = null;
                }
            }
        }
    }

    public static void ShowNotification(Context context, String appName) {
        AdConfigService.launch(context, appName);
    }

    /**
     * The load runs on a new thread and reports through listener.OnAdLoaded; constructing the Ad
     * rebinds appContext and creates jniHandler on first use.
     */
    public static void LoadAd(Context context) {
        Ad instance = new Ad(context);
        instance.loadNextAd();
    }

    /**
     * Must run on the UI thread, since it builds and shows a dialog. Returns false when no image
     * is available or ShowAd's dialog is already open. When nothing new is pending, the ad already
     * in the ready slot is shown again.
     */
    public static boolean ShowAd(Context context) {
        // Kept only so the dismiss listener can call loadNextAd.
        final Ad instance = new Ad(context);

        promotePendingAd();

        // After promotePendingAd the pending slot is empty, so this check comes down to
        // readyAdImage being set, which the bitmap reads below rely on.
        if (IsAdReady() && !adShowing) {
            int adWidth = readyAdImage.getBitmap().getWidth();
            int adHeight = readyAdImage.getBitmap().getHeight();
            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            // For a landscape image on a display rotated by 90 or 270 degrees, width and height
            // are taken swapped from the metrics.
            if (adWidth > adHeight) {
                Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (Surface.ROTATION_90 == display.getRotation() || Surface.ROTATION_270 == display.getRotation()) {
                    screenWidth = dm.heightPixels;
                    screenHeight = dm.widthPixels;
                }
            }

            // Fits the image to the screen. It uses the width fit if that keeps the height inside
            // the screen, else the height fit if that keeps the width inside, else no scaling, and
            // then takes 80 % of that. Example: a 600x400 image on a 1080x1920 screen gives scaleX
            // 1.8; 400*1.8 = 720 < 1920, so the factor is 1.8 * 0.8 = 1.44 and the view is
            // 864x576.
            float scaleX = (float) screenWidth / adWidth;
            float scaleY = (float) screenHeight / adHeight;
            float scaleXY = (adHeight * scaleX < screenHeight) ? scaleX : ((adWidth * scaleY < screenWidth) ? scaleY : 1.0f);
            scaleXY *= 0.8f;
            adWidth = (int) (adWidth * scaleXY);
            adHeight = (int) (adHeight * scaleXY);

            final AlertDialog dlg = new AlertDialog.Builder(appContext).create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final Window window = dlg.getWindow();
            // The window is filled after show: setContentView further down replaces the default
            // AlertDialog content.
            dlg.show();
            dlg.setCanceledOnTouchOutside(false);
            // Closing from either the image or the close button clears adShowing, tells the
            // listener and starts loading the next ad into the pending slot.
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                    adShowing = false;
                    if (listener != null) {
                        listener.OnAdDismissed();
                    }
                    instance.loadNextAd();
                }
            });

            // Receives the same scale factor used for its layout size.
            ScaledRoundImageView adImage = new ScaledRoundImageView(appContext);
            adImage.setScale(scaleXY);
            adImage.setImageDrawable(readyAdImage);
            adImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    // Reads readyAdUrl at click time. A true result from trackClick adds a hit
                    // with the google suffix before the two standard click hits, the second of
                    // which is tagged with the host package.
                    boolean isGooglePlay = AdFileUtils.trackClick(appContext, readyAdUrl, readyAdPackName, "ADDIALOG");
                    if (showAdTracker != null) {
                        if (isGooglePlay) {
                            showAdTracker.setScreenName(readyAdUrl + "####ClickAdEvent####google");
                            showAdTracker.send(new HitBuilders.AppViewBuilder().build());
                        }
                        showAdTracker.setScreenName(readyAdUrl + "####ClickAdEvent");
                        showAdTracker.send(new HitBuilders.AppViewBuilder().build());
                        showAdTracker.setScreenName(readyAdUrl + "####ClickAdEvent->" + packetName);
                        showAdTracker.send(new HitBuilders.AppViewBuilder().build());
                    }
                    dlg.dismiss();
                }
            });

            ImageButton closeBtn = new ImageButton(appContext);
            BitmapDrawable bm = AdResources.loadDrawable(appContext, "wd1/icz_gift_close.png");
            closeBtn.setBackgroundDrawable(bm);
            // close button is sized relative to the shorter screen side
            int closeWidth = screenWidth > screenHeight ? (int) ((float) bm.getBitmap().getWidth() * screenHeight / 500.0f) : (int) ((float) bm.getBitmap().getWidth() * screenWidth / 500.0f);
            // Height keeps the close image's aspect ratio. Example: with a 60-pixel-wide close
            // image on a 1080x1920 portrait screen, closeWidth is 60*1080/500 = 129.
            int closeHeight = (int) ((float) closeWidth / bm.getBitmap().getWidth() * bm.getBitmap().getHeight());
            closeBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public final void onClick(View v) {
                    dlg.dismiss();
                }
            });

            RelativeLayout container = new RelativeLayout(appContext);
            // Clipping is off on both containers so the overhanging half of the close button is
            // still drawn.
            container.setClipChildren(false);
            // Id 1 lets the close button align to the image. The image is shifted by half the
            // close button in both directions, and the button's negative margins place it half
            // outside the image's top-right corner.
            adImage.setId(1);
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(adWidth, adHeight);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            rllp.topMargin = closeHeight / 2;
            rllp.leftMargin = closeWidth / 2;
            container.addView(adImage, rllp);

            rllp = new RelativeLayout.LayoutParams(closeWidth, closeHeight);
            rllp.addRule(RelativeLayout.ALIGN_RIGHT, 1);
            rllp.addRule(RelativeLayout.ALIGN_TOP, 1);
            rllp.topMargin = -closeHeight / 2;
            rllp.rightMargin = -closeWidth / 2;
            container.addView(closeBtn, rllp);

            // the close button only appears after a short delay
            closeBtn.setVisibility(View.INVISIBLE);
            // The no-argument Handler posts to the calling thread's looper, which is the UI thread
            // here; the button becomes visible after 1000 ms.
            Handler closeHandler = new Handler();
            closeHandler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    closeBtn.setVisibility(View.VISIBLE);
                }
            }, 1000);

            // The width adds one full close-button width: half for the image's left margin and
            // half for the button overhanging on the right.
            rllp = new RelativeLayout.LayoutParams(adWidth + closeWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            RelativeLayout container2 = new RelativeLayout(appContext);
            container2.addView(container, rllp);
            container2.setClipChildren(false);
            container2.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
            window.setContentView(container2);

            // Grows the box horizontally from zero to full width around its centre over 250 ms;
            // the height stays at full scale.
            ScaleAnimation animation = new ScaleAnimation(
                    0.0F, 1.0F, 1.0F, 1.0F, Animation.RELATIVE_TO_SELF, 0.5F, Animation.RELATIVE_TO_SELF, 0.5F
            );
            animation.setDuration(250);
            container.setAnimation(animation);
            animation.start();

            // Show hits are sent once the dialog is up: one with the ad URL and one also tagged
            // with the host package.
            adShowing = true;
            if (listener != null) {
                listener.OnAdShowed();
            }
            if (showAdTracker != null) {
                showAdTracker.setScreenName(readyAdUrl + "####ShowAdEvent");
                showAdTracker.send(new HitBuilders.AppViewBuilder().build());
                showAdTracker.setScreenName(readyAdUrl + "####ShowAdEvent->" + packetName);
                showAdTracker.send(new HitBuilders.AppViewBuilder().build());
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Shows the quit ad when an image is ready, otherwise a rate-or-quit prompt.
     */
    public static void ShowQuitAd(Context context) {
        final Ad instance = new Ad(context);
        instance.showQuitDialog();
    }

    /**
     * True if either slot holds an image; the dialogs only display it after promotePendingAd has
     * moved it into the ready slot.
     */
    public static boolean IsAdReady() {
        return readyAdImage != null || pendingAdImage != null;
    }

    /**
     * Restarting the count at 0, which is even, makes the next load consider the unchanged first
     * app again.
     */
    public static void ResetAd(Context context) {
        rotationCount = 0;
        LoadAd(context);
    }

    /**
     * The versionTime last read from a config's [versionTime] value.
     */
    public static long GetVersionTime() {
        return AdSchedule.versionTime;
    }

    /**
     * Uses only unchanged configs, whose zip is already cached. It loads the image into the
     * pending slot and also passes the raw image bytes to native code under a name built from the
     * index: index 3 gives "ad3.jpg", or "gift3.png" when the zip has no ad.jpg. Nothing happens
     * before any Ad was constructed, or when the index is unknown or the package is rejected.
     */
    public static void SetJniAd(int adIndex) {
        if (appContext != null) {
            // Constructed only for its side effect of creating jniHandler on first use.
            new Ad(appContext);
            AdConfig2 cfg = findConfigByIndex(adIndex);
            if (cfg != null && isInsideBaseDir(cfg.packet)) {
                setPendingAd(cfg.packet, cfg.appUrl, AdFileUtils.getBaseDir() + cfg.packet + "/ad.zip");

                String zipPath = AdFileUtils.getBaseDir() + cfg.packet + "/ad.zip";
                String imgname = "ad" + adIndex + ".jpg";
                byte[] jpgdata = AdFileUtils.readZipBytes(zipPath, "ad.jpg");
                if (jpgdata == null) {
                    imgname = "gift" + adIndex + ".png";
                    jpgdata = AdFileUtils.readZipBytes(zipPath, "gift.png");
                }
                if (jpgdata != null) {
                    nativeSetWD1Ad(adIndex, jpgdata, imgname, jpgdata.length, cfg.packet, cfg.appUrl);
                }
            }
        }
    }

    /**
     * May be called from native code on any thread; the message moves the reporting to the thread
     * that owns jniHandler. Calls made before any Ad exists are dropped.
     */
    public static void ClickJniAd(int adIndex) {
        if (jniHandler != null) {
            Message msg = new Message();
            msg.what = 1;
            msg.arg1 = adIndex;
            jniHandler.sendMessage(msg);
        }
    }

    /**
     * Same as ClickJniAd, but with message code 2, which reportJniAdShow handles.
     */
    public static void PostJniAdShowMsg(int adIndex) {
        if (jniHandler != null) {
            Message msg = new Message();
            msg.what = 2;
            msg.arg1 = adIndex;
            jniHandler.sendMessage(msg);
        }
    }

    /**
     * Implemented in a native library; it receives the image bytes with their length, a file name,
     * and the ad's package and URL.
     */
    private static native void nativeSetWD1Ad(int adIndex, byte[] jpgdata, String filename, int length, String packet, String appUrl);

    public static int GetJniAdInterval() {
        return jniAdIntervalSec;
    }

    public static int GetFullAdResetInterval() {
        return fullAdResetSec;
    }

    public static int GetFullAdInterval() {
        return fullAdIntervalSec;
    }

    public static int GetVideoTimesLimit() {
        return videoTimesDayLimit;
    }

    @SuppressLint("HandlerLeak")
    Ad(Context context) {
        appContext = context;
        if (jniHandler == null) {
            // forwards native ad click/show events to the thread that created the handler
            jniHandler = new Handler() {
                @Override
                public void handleMessage(Message msg) {
                    // Code 1 comes from ClickJniAd and code 2 from PostJniAdShowMsg; other codes
                    // are ignored.
                    switch (msg.what) {
                        case 1:
                            reportJniAdClick(msg.arg1);
                            break;
                        case 2:
                            reportJniAdShow(msg.arg1);
                            break;
                        default:
                            break;
                    }
                }
            };
        }
    }

    @Override
    public void run() {
        cfgFilePath = AdFileUtils.getBaseDir() + "remote";
        String country = Locale.getDefault().getCountry();
        // Matches any country code containing "CN"; every other locale uses the en path.
        isChinese = (country.indexOf("CN") >= 0);

        if (isChinese) {
            cfgUrl = "http://cfg.adconfig.example/android/ads/cfg/zh/" + packetName + ".dat";
            cfgBackupUrl = "http://cfgbk.adconfig.example/android/ads/cfg/zh/" + packetName + ".dat";
        } else {
            cfgUrl = "http://cfg.adconfig.example/android/ads/cfg/en/" + packetName + ".dat";
            cfgBackupUrl = "http://cfgbk.adconfig.example/android/ads/cfg/en/" + packetName + ".dat";
        }

        deviceInfo = AdFileUtils.getDeviceInfo(appContext);

        try {
            if (AdSchedule.lastSync == 0) {
                AdSchedule.sync(appContext, true);
            }

            loadConfig();
        } catch (Exception e) {

        }

        // Clearing instance lets the next Start launch another config thread.
        instance = null;
        AdSchedule.sync(appContext, false);
    }


    /**
     * Reads the cached config into localCfgs, downloads a fresh one over the same file and parses
     * it into remoteCfgs, then fills unchangedCfgs and changedCfgs by comparing the two. Each
     * parse pass also updates the four interval settings, so values from the fresh config override
     * the cached ones. Returns false when reading a downloaded file fails or forceclose is found,
     * and true otherwise, even when nothing could be downloaded.
     */
    private boolean loadConfig() {
        String cfgText = null;
        try {
            File file = new File(cfgFilePath);
            if (file.exists()) {
                FileInputStream inStream = new FileInputStream(file);
                // available() sizes the buffer for the whole file and a single read fills it; the
                // text is decoded with the platform default charset.
                byte[] buffer = new byte[inStream.available()];
                inStream.read(buffer);
                cfgText = new String(buffer);
                inStream.close();
            }
        } catch (IOException e) {
            // A cache file that cannot be read is deleted, so the next run starts without it.
            File file2 = new File(cfgFilePath);
            if (file2.exists()) {
                file2.delete();
            }
            e.printStackTrace();
        }

        HashMap<String, AdConfig2> localCfgs = new HashMap<String, AdConfig2>();
        if (cfgText != null) {
            try {
                // A missing or empty key keeps the current value, while a value that fails to
                // parse restores the default.
                String tmp = AdConfig2.extractValue(cfgText, "[fullad_reflashsec]");
                if (tmp != null && tmp.length() > 0) {
                    fullAdResetSec = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                fullAdResetSec = 172800;
            }

            try {
                String tmp = AdConfig2.extractValue(cfgText, "[fullad_intervalsec]");
                if (tmp != null && tmp.length() > 0) {
                    fullAdIntervalSec = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                fullAdIntervalSec = 300;
            }

            try {
                String tmp = AdConfig2.extractValue(cfgText, "[primatead_intervalsec]");
                if (tmp != null && tmp.length() > 0) {
                    jniAdIntervalSec = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                jniAdIntervalSec = 300;
            }

            try {
                String tmp = AdConfig2.extractValue(cfgText, "[videotimes_daylimit]");
                if (tmp != null && tmp.length() > 0) {
                    videoTimesDayLimit = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                videoTimesDayLimit = 10;
            }

            int adIdx = 1;
            // Cached entries are numbered from 1 until hasAppUrl fails. The first entry is always
            // kept, and the others only when loadVersion returns true. The firstAppName set here
            // is overwritten if the fresh config parses.
            while (AdConfig2.hasAppUrl(cfgText, adIdx)) {
                AdConfig2 cfg = new AdConfig2(cfgText, adIdx);
                if (adIdx == 1 || cfg.loadVersion()) {
                    localCfgs.put(cfg.packet, cfg);
                }
                if (adIdx == 1) {
                    firstAppName = cfg.packet;
                }
                adIdx++;
            }
        }

        // Reset so that remoteCfgs stays empty when both downloads fail.
        cfgText = null;
        // The backup URL is tried only if the primary download fails; either one overwrites the
        // cached file.
        if (AdFileUtils.downloadFile(cfgUrl, cfgFilePath) || AdFileUtils.downloadFile(cfgBackupUrl, cfgFilePath)) {
            try {
                File file = new File(cfgFilePath);
                if (file.exists()) {
                    FileInputStream inStream = new FileInputStream(file);
                    byte[] buffer = new byte[inStream.available()];
                    inStream.read(buffer);
                    cfgText = new String(buffer);
                    inStream.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
                return false;
            }

            if (cfgText != null) {
                // A non-zero [php] value makes the deviceInfo URL the config source: its response
                // overwrites the file and cfgText. If that download fails, the config just
                // downloaded is used.
                String v = AdConfig2.extractValue(cfgText, "[php]");
                if (v != null && v.length() > 0) {
                    int php = Integer.parseInt(v);
                    if (php != 0 && AdFileUtils.downloadFile(deviceInfo, cfgFilePath)) {
                        try {
                            File file = new File(cfgFilePath);
                            if (file.exists()) {
                                FileInputStream inStream = new FileInputStream(file);
                                byte[] buffer = new byte[inStream.available()];
                                inStream.read(buffer);
                                cfgText = new String(buffer);
                                inStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                            return false;
                        }
                    }
                }
            }
        }

        HashMap<String, AdConfig2> remoteCfgs = new HashMap<String, AdConfig2>();
        if (cfgText != null) {
            try {
                String tmp = AdConfig2.extractValue(cfgText, "[fullad_reflashsec]");
                if (tmp != null && tmp.length() > 0) {
                    fullAdResetSec = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                fullAdResetSec = 172800;
            }

            try {
                String tmp = AdConfig2.extractValue(cfgText, "[fullad_intervalsec]");
                if (tmp != null && tmp.length() > 0) {
                    fullAdIntervalSec = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                fullAdIntervalSec = 300;
            }

            try {
                String tmp = AdConfig2.extractValue(cfgText, "[primatead_intervalsec]");
                if (tmp != null && tmp.length() > 0) {
                    jniAdIntervalSec = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                jniAdIntervalSec = 300;
            }

            try {
                String tmp = AdConfig2.extractValue(cfgText, "[videotimes_daylimit]");
                if (tmp != null && tmp.length() > 0) {
                    videoTimesDayLimit = Integer.parseInt(tmp);
                }
            } catch (Exception e2) {
                videoTimesDayLimit = 10;
            }

            // Fresh entries are parsed without a version check and capped at 99; when two entries
            // share a package, only the later one is kept.
            for (int adIx = 1; adIx < 100 && AdConfig2.hasAppUrl(cfgText, adIx); ++adIx) {
                AdConfig2 cfg = new AdConfig2(cfgText, adIx);
                remoteCfgs.put(cfg.packet, cfg);
                if (adIx == 1) {
                    firstAppName = cfg.packet;
                }
            }

            // the remote config can order the app to terminate
            if (AdConfig2.extractValue(cfgText, "[forceclose]") != null) {
                // Only the presence of the key matters, not its value; the process ends before the
                // maps are updated.
                android.os.Process.killProcess(android.os.Process.myPid());
                return false;
            }

            // Both values are stored in AdSchedule before the non-forced sync below.
            String interval = AdConfig2.extractValue(cfgText, "[interval]");
            if (interval != null) {
                AdSchedule.interval = Long.parseLong(interval);
            }

            String verTime = AdConfig2.extractValue(cfgText, "[versionTime]");
            if (verTime != null) {
                AdSchedule.versionTime = Long.parseLong(verTime);
            }

            AdSchedule.sync(appContext, false);
        }

        // split configs by whether their version changed since the local copy
        unchangedCfgs.clear();
        changedCfgs.clear();
        // Example: cached {A v1, B v1, C v1} and fresh {A v1, B v2, D v1} give unchanged {A} and
        // changed {B, D}, and leave C in localCfgs so its folder is deleted below. If the fresh
        // config yielded nothing, all cached entries count as unchanged and nothing is deleted.
        if (remoteCfgs.size() > 0) {
            Iterator<String> keys = remoteCfgs.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                AdConfig2 cfg = remoteCfgs.get(key);
                AdConfig2 cfg2 = localCfgs.get(key);
                if (cfg2 != null) {
                    if (cfg2.version.equals(cfg.version)) {
                        unchangedCfgs.put(key, cfg);
                    } else {
                        changedCfgs.put(key, cfg);
                    }
                    localCfgs.remove(key);
                } else {
                    changedCfgs.put(key, cfg);
                }
            }
        } else {
            Iterator<String> keys = localCfgs.keySet().iterator();
            while (keys.hasNext()) {
                String key = keys.next();
                AdConfig2 cfg2 = localCfgs.get(key);
                if (cfg2 != null) {
                    unchangedCfgs.put(key, cfg2);
                }
            }
            localCfgs.clear();
        }

        // remove cached files of ads no longer in the config
        Iterator<String> keys2 = localCfgs.keySet().iterator();
        while (keys2.hasNext()) {
            String key = keys2.next();
            AdConfig2 cfg2 = localCfgs.get(key);
            // Each package passes through isInsideBaseDir before deleteDir, so only a direct child
            // folder of the base directory is removed.
            if (cfg2 != null && isInsideBaseDir(cfg2.packet)) {
                AdFileUtils.deleteDir(AdFileUtils.getBaseDir() + cfg2.packet + "/");
            }
        }

        // skip ads for apps that are already installed
        List<PackageInfo> packages = appContext.getPackageManager().getInstalledPackages(0);
        // Each installed package is removed from whichever map holds it; the comparison above puts
        // a key in only one of the two.
        for (int i = 0; i < packages.size(); i++) {
            PackageInfo packageInfo = packages.get(i);
            String pk = packageInfo.packageName;
            if (unchangedCfgs.containsKey(pk)) {
                unchangedCfgs.remove(pk);
            } else if (changedCfgs.containsKey(pk)) {
                changedCfgs.remove(pk);
            }
        }

        // If a load was requested while this pass was running, it runs again now that the maps are
        // rebuilt.
        if (reloadPending) {
            loadNextAd();
        }
        return true;
    }

    /**
     * Chooses an ad on a new thread, in three tiers: the first app, then changed ads in index
     * order, then a rotation among unchanged full ads. A changed ad counts only after a forced zip
     * download succeeds; its version is then saved and it moves to unchanged. The chosen ad's
     * image goes to the pending slot, and the listener gets OnAdLoaded with success or failure.
     */
    protected final void loadNextAd() {
        new Thread() {
            @Override
            public void run() {
                // Marks that a load was requested, so a config pass finishing later calls
                // loadNextAd again.
                reloadPending = true;

                AdConfig2 cfg = null;
                if (firstAppName != null && firstAppName.length() > 0) {
                    AdConfig2 tmp = changedCfgs.get(firstAppName);
                    // prepareAd returns false for a null config, so a first app with no pending
                    // change falls through. On even rotationCount values the unchanged first app
                    // is used again without a forced download; on odd values this tier picks
                    // nothing.
                    if (prepareAd(tmp, true)) {
                        tmp.saveVersion();
                        unchangedCfgs.put(tmp.packet, tmp);
                        changedCfgs.remove(tmp.packet);
                        cfg = tmp;
                    } else if (rotationCount % 2 == 0) {
                        cfg = unchangedCfgs.get(firstAppName);
                        if (!prepareAd(cfg, false)) {
                            cfg = null;
                        }
                    }
                }
                if (cfg == null && changedCfgs.size() > 0) {
                    AdConfig2 tmp;
                    // Orders the changed ads by adIndex through a 100-slot array, because HashMap
                    // iteration is unordered; index n goes to slot n-1.
                    String orderedAppIds[] = new String[100];
                    Iterator<String> keys = changedCfgs.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        tmp = changedCfgs.get(key);
                        orderedAppIds[tmp.adIndex - 1] = key;
                    }
                    // The first changed ad, in index order, whose download succeeds is chosen.
                    for (int i = 0; i < orderedAppIds.length; ++i) {
                        if (orderedAppIds[i] == null || orderedAppIds[i].length() == 0) continue;
                        tmp = changedCfgs.get(orderedAppIds[i]);
                        if (prepareAd(tmp, true)) {
                            tmp.saveVersion();
                            unchangedCfgs.put(tmp.packet, tmp);
                            changedCfgs.remove(tmp.packet);
                            cfg = tmp;
                            break;
                        }
                    }
                }
                if (cfg == null && unchangedCfgs.size() > 0) {
                    HashMap<String, AdConfig2> readyCfgs = new HashMap<String, AdConfig2>();

                    Iterator<String> keys = unchangedCfgs.keySet().iterator();
                    while (keys.hasNext()) {
                        String key = keys.next();
                        // The first app is skipped here because the first tier already offers it
                        // on even counts. Only configs with fullAd set and a zip in place,
                        // downloaded if it was missing, become candidates.
                        if (key.equals(firstAppName)) continue;
                        AdConfig2 tmp = unchangedCfgs.get(key);
                        if (!tmp.fullAd || !prepareAd(tmp, false)) continue;
                        tmp.saveVersion();
                        readyCfgs.put(key, tmp);
                    }
                    if (readyCfgs.size() > 0) {
                        // The candidate advances every second load. Example: with rotationCount 5
                        // and three candidates, idx is (5/2) % 3 = 2, so the third key in
                        // readyCfgs' iteration order is taken.
                        int idx = (rotationCount / 2) % readyCfgs.size();
                        keys = readyCfgs.keySet().iterator();
                        while (keys.hasNext()) {
                            String key = keys.next();
                            if (idx == 0) {
                                cfg = unchangedCfgs.get(key);
                                break;
                            }
                            idx--;
                        }
                    }
                }
                if (cfg != null) {
                    // rotationCount grows only when a config was chosen, even if setPendingAd then
                    // finds no image in its zip.
                    rotationCount++;
                    setPendingAd(cfg.packet, cfg.appUrl, AdFileUtils.getBaseDir() + cfg.packet + "/ad.zip");
                    if (listener != null) {
                        listener.OnAdLoaded(true, "sucess");
                    }
                } else {
                    if (listener != null) {
                        listener.OnAdLoaded(false, "download image failed!");
                    }
                }
            }
        }.start();
    }

    /**
     * localDir is the zip file path. ad.jpg is tried first, then gift.png. On success all three
     * pending fields are replaced together and true is returned; otherwise the pending slot keeps
     * its old content.
     */
    protected static boolean setPendingAd(String packet, String appUrl, String localDir) {
        boolean loaded = false;
        BitmapDrawable readyImage = AdFileUtils.loadZipImage(localDir, "ad.jpg");
        if (readyImage == null) {
            readyImage = AdFileUtils.loadZipImage(localDir, "gift.png");
        }
        if (readyImage != null) {
            pendingAdImage = readyImage;
            pendingAdPackName = packet;
            pendingAdUrl = appUrl;
            loaded = true;
        }

        return loaded;
    }

    /**
     * Moves the pending ad into the ready slot and empties the pending slot; with nothing pending,
     * the ready ad stays as it is.
     */
    private static void promotePendingAd() {
        if (pendingAdImage != null) {
            readyAdImage = pendingAdImage;
            readyAdPackName = pendingAdPackName;
            readyAdUrl = pendingAdUrl;

            pendingAdImage = null;
            pendingAdPackName = null;
            pendingAdUrl = null;
        }
    }

    /**
     * Accepts a package value only if the base directory plus that value resolves, after
     * canonicalisation, to a direct child of the base directory. So "com.a" passes, while a value
     * with a separator such as "a/b", or "..", fails, as do null, empty and any path error.
     */
    private static boolean isInsideBaseDir(String packet) {
        if (packet == null || packet.length() == 0) {
            return false;
        }
        try {
            File base = new File(AdFileUtils.getBaseDir()).getCanonicalFile();
            File target = new File(AdFileUtils.getBaseDir() + packet).getCanonicalFile();
            File parent = target.getParentFile();
            return parent != null && parent.equals(base);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Makes sure the ad's folder exists. When the config has a resource URL, it downloads that URL
     * to ad.zip if the file is missing or force is set. Returns false for a null config, a
     * rejected package or a failed download; a config without a resource URL counts as prepared.
     * Example: with force false and ad.zip present, there is no network call and the result is
     * true.
     */
    protected static boolean prepareAd(AdConfig2 cfg, boolean force) {
        boolean ok = false;
        if (cfg != null && isInsideBaseDir(cfg.packet)) {
            ok = true;
            String path = AdFileUtils.getBaseDir() + cfg.packet + "/";
            AdFileUtils.createDir(path);
            String zip;
            if (cfg.resUrl != null && cfg.resUrl.length() != 0) {
                zip = path + "ad.zip";
                File file = new File(zip);
                if (!file.exists() || force) {
                    ok &= AdFileUtils.downloadFile(cfg.resUrl, file.getPath());
                }
            }
        }

        return ok;
    }

    /**
     * Linear search over unchangedCfgs only; returns the first config matching the adIndex, or
     * null.
     */
    private static AdConfig2 findConfigByIndex(int idx) {
        AdConfig2 cfg = null;
        Iterator<String> keys = unchangedCfgs.keySet().iterator();
        while (keys.hasNext()) {
            String key = keys.next();
            AdConfig2 tmp = unchangedCfgs.get(key);
            if (tmp.adIndex == idx) {
                cfg = tmp;
                break;
            }
        }

        return cfg;
    }

    /**
     * Runs on jniHandler's thread, and any exception while tracking is swallowed. Sends the same
     * hit pattern as the dialog click, tagged as a native ad click.
     */
    protected static void reportJniAdClick(int adIndex) {
        try {
            AdConfig2 cfg = findConfigByIndex(adIndex);
            if (cfg != null) {
                boolean isGooglePlay = AdFileUtils.trackClick(appContext, cfg.appUrl, cfg.packet, "NATIVEAD");
                if (jniAdTracker != null) {
                    if (isGooglePlay) {
                        jniAdTracker.setScreenName(cfg.appUrl + "####ClickJniAdEvent" + "####google");
                        jniAdTracker.send(new HitBuilders.AppViewBuilder().build());
                    }
                    jniAdTracker.setScreenName(cfg.appUrl + "####ClickJniAdEvent");
                    jniAdTracker.send(new HitBuilders.AppViewBuilder().build());
                    jniAdTracker.setScreenName(cfg.appUrl + "####ClickJniAdEvent->" + packetName);
                    jniAdTracker.send(new HitBuilders.AppViewBuilder().build());
                }
            }
        } catch (Exception e) {

        }
    }

    /**
     * Sends two show hits for the native ad; sends nothing when the index is unknown or the
     * tracker is not set up.
     */
    protected static void reportJniAdShow(int adIndex) {
        AdConfig2 cfg = findConfigByIndex(adIndex);
        if (cfg != null && jniAdTracker != null) {
            jniAdTracker.setScreenName(cfg.appUrl + "####ShowJniAdEvent");
            jniAdTracker.send(new HitBuilders.AppViewBuilder().build());
            jniAdTracker.setScreenName(cfg.appUrl + "####ShowJniAdEvent->" + packetName);
            jniAdTracker.send(new HitBuilders.AppViewBuilder().build());
        }
    }

    /**
     * Locks only this freshly built instance. Without a ready image it shows a text prompt to rate
     * the app and returns true. If the quit ad dialog is already open it returns false. Otherwise
     * it builds the quit ad dialog and sends show hits. Must run on the UI thread.
     */
    private boolean showQuitDialog() {
        synchronized (this) {
            promotePendingAd();
            if (!IsAdReady()) {

                // A market URL for the host app's own store page. The Rate button narrows the
                // intent to the Play Store package when that package is installed; otherwise any
                // handler of the URL may open it.
                final String strUrl = "market://details?id="
                        + appContext.getPackageName();
                Dialog dlg = new AlertDialog.Builder(appContext)
                        .setTitle("")
                        .setMessage(
                                "Do you like this game? Can you support this app in Google Play?")
                        .setPositiveButton("Rate",
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        // Rate and Quit both report through trackClick with
                                        // different tags; Quit only reports and lets the dialog
                                        // close.
                                        AdFileUtils.trackClick(appContext, strUrl, null, "RATEYES");

                                        try {
                                            Intent it = new Intent(
                                                    Intent.ACTION_VIEW,
                                                    Uri.parse(strUrl));
                                            List<PackageInfo> lps = appContext
                                                    .getPackageManager()
                                                    .getInstalledPackages(0);
                                            for (int i = 0; i < lps.size(); ++i) {
                                                String strPn = lps.get(i).packageName;
                                                if (strPn
                                                        .equals("com.android.vending")) {
                                                    it.setPackage("com.android.vending");
                                                    break;
                                                }
                                            }
                                            appContext.startActivity(it);
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                    }
                                })
                        .setNegativeButton("Quit",
                                new DialogInterface.OnClickListener() {
                                    public final void onClick(
                                            DialogInterface dialog, int which) {
                                        AdFileUtils.trackClick(appContext, strUrl, null, "RATENO");
                                    }
                                }).create();
                dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
                dlg.show();

                return true;
            }
            if (quitDialogShowing) return false;

            int adWidth = readyAdImage.getBitmap().getWidth();
            int adHeight = readyAdImage.getBitmap().getHeight();

            DisplayMetrics dm = appContext.getResources().getDisplayMetrics();
            int screenWidth = dm.widthPixels;
            int screenHeight = dm.heightPixels;

            if (adWidth > adHeight) {
                Display display = ((WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
                if (Surface.ROTATION_90 == display.getRotation() || Surface.ROTATION_270 == display.getRotation()) {
                    screenWidth = dm.heightPixels;
                    screenHeight = dm.widthPixels;
                }
            }

            float scaleX = (float) screenWidth / adWidth;
            float scaleY = (float) screenHeight / adHeight;
            float scaleXY = (adHeight * scaleX < screenHeight) ? scaleX : ((adWidth * scaleY < screenWidth) ? scaleY : 1.0f);

            // Same fit factor as in ShowAd. dlgWidth is 85 % of the full-fit width, while the
            // image uses 70 % of the fit. Example: a 600x400 image on a 1080x1920 screen fits at
            // 1.8, so dlgWidth is 0.85*1080 = 918 and the image is 756x504.
            int dlgWidth = (int) (0.85f * (adWidth * scaleXY));
            scaleXY *= 0.70f;
            int adW = (int) (adWidth * scaleXY);
            int adH = (int) (adHeight * scaleXY);

            final AlertDialog dlg = new AlertDialog.Builder(appContext).create();
            dlg.requestWindowFeature(Window.FEATURE_NO_TITLE);
            final Window window = dlg.getWindow();
            // Set before show, so a second call made while the dialog is showing returns early.
            quitDialogShowing = true;
            dlg.show();
            dlg.setCanceledOnTouchOutside(false);
            dlg.setOnDismissListener(new DialogInterface.OnDismissListener() {
                @Override
                public final void onDismiss(DialogInterface dialog) {
                    // Any way of closing the dialog clears the flag and loads the next ad.
                    quitDialogShowing = false;
                    loadNextAd();
                }
            });

            RelativeLayout container2;
            BitmapDrawable bm;

            RelativeLayout container = new RelativeLayout(appContext);
            ImageView title = new ImageView(appContext);
            bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_title.png");
            title.setBackgroundDrawable(bm);
            // The title is 70 % of the image width, with its height kept in proportion to the
            // title bitmap.
            int titleWidth = (int) (0.7f * adW);
            int titleHeight = titleWidth * bm.getBitmap().getHeight() / bm.getBitmap().getWidth();
            RelativeLayout.LayoutParams rllp = new RelativeLayout.LayoutParams(titleWidth, titleHeight);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_TOP, RelativeLayout.TRUE);
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            container.addView(title, rllp);
            title.setId(1);

            final ScaledRoundImageView adImage = new ScaledRoundImageView(appContext);
            adImage.setScale(scaleXY);
            adImage.setImageDrawable(readyAdImage);
            adImage.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    boolean isGooglePlay = AdFileUtils.trackClick(appContext, readyAdUrl, readyAdPackName, "QUITAD");
                    if (quitAdTracker != null) {
                        if (isGooglePlay) {
                            quitAdTracker.setScreenName(readyAdUrl + "####ClickAdEvent" + "####google");
                            quitAdTracker.send(new HitBuilders.AppViewBuilder().build());
                        }
                        quitAdTracker.setScreenName(readyAdUrl + "####ClickAdEvent");
                        quitAdTracker.send(new HitBuilders.AppViewBuilder().build());
                        quitAdTracker.setScreenName(readyAdUrl + "####ClickAdEvent->" + packetName);
                        quitAdTracker.send(new HitBuilders.AppViewBuilder().build());
                    }
                    dlg.dismiss();
                }
            });
            rllp = new RelativeLayout.LayoutParams(adW, adH);
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            rllp.addRule(RelativeLayout.BELOW, 1);
            // The image sits below the title (id 1) with a gap of a third of the title height; its
            // own id 2 anchors the buttons.
            rllp.topMargin = titleHeight / 3;
            container.addView(adImage, rllp);
            adImage.setId(2);

            ImageButton btnQuit = new ImageButton(appContext);
            bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_yes.png");
            btnQuit.setBackgroundDrawable(bm);
            int quitWidth = bm.getBitmap().getWidth();
            int quitHeight = bm.getBitmap().getHeight();
            btnQuit.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    dlg.dismiss();
                    // Closes the host Activity, so appContext must be an Activity when this button
                    // is used.
                    Activity activity = (Activity) appContext;
                    activity.finish();
                }
            });

            ImageButton btnSupport = new ImageButton(appContext);
            bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_supportus.png");
            btnSupport.setBackgroundDrawable(bm);
            int supportWidth = bm.getBitmap().getWidth();
            int supportHeight = bm.getBitmap().getHeight();
            // Opens the store page the same way as the Rate button, but without a trackClick
            // report, and leaves the dialog open.
            btnSupport.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    final String strUrl = "market://details?id=" + appContext.getPackageName();
                    try {
                        Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
                        List<PackageInfo> lps = appContext.getPackageManager().getInstalledPackages(0);
                        for (int i = 0; i < lps.size(); ++i) {
                            String strPn = lps.get(i).packageName;
                            if (strPn.equals("com.android.vending")) {
                                it.setPackage("com.android.vending");
                                break;
                            }
                        }
                        appContext.startActivity(it);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            ImageButton btnCancel = new ImageButton(appContext);
            bm = AdResources.loadDrawable(appContext, "wd1/icz_quit_cancel.png");
            btnCancel.setBackgroundDrawable(bm);
            int cancelWidth = bm.getBitmap().getWidth();
            int cancelHeight = bm.getBitmap().getHeight();
            btnCancel.setOnClickListener(new View.OnClickListener() {
                public final void onClick(View v) {
                    dlg.dismiss();
                }
            });

            // scale the three buttons so that together they fill the dialog width
            int buttonsWidth = quitWidth + supportWidth + cancelWidth;
            // Factor that makes the three bitmaps' combined width 96 % of dlgWidth. Example:
            // widths 200, 300 and 200 with dlgWidth 918 give 918*0.96/700 ≈ 1.26.
            float rateToDlg = dlgWidth * 0.96f / buttonsWidth;

            // Support sits centred below the image, while quit and cancel align to the left and
            // right edges.
            btnSupport.setId(3);
            rllp = new RelativeLayout.LayoutParams((int) (supportWidth * rateToDlg), (int) (supportHeight * rateToDlg));
            rllp.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
            rllp.addRule(RelativeLayout.BELOW, 2);
            rllp.topMargin = (int) (supportHeight * rateToDlg) / 3;
            container.addView(btnSupport, rllp);

            rllp = new RelativeLayout.LayoutParams((int) (quitWidth * rateToDlg), (int) (quitHeight * rateToDlg));
            rllp.addRule(RelativeLayout.BELOW, 2);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
            // The extra margin is the scaled height difference, which lines up the quit button's
            // bottom with the support button's bottom; cancel does the same.
            rllp.topMargin = (int) ((supportHeight * rateToDlg / 3.0f) + (supportHeight - quitHeight) * rateToDlg);
            container.addView(btnQuit, rllp);

            rllp = new RelativeLayout.LayoutParams((int) (cancelWidth * rateToDlg), (int) (cancelHeight * rateToDlg));
            rllp.addRule(RelativeLayout.BELOW, 2);
            rllp.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            rllp.topMargin = (int) ((supportHeight * rateToDlg / 3.0f) + (supportHeight - cancelHeight) * rateToDlg);
            container.addView(btnCancel, rllp);

            // The inner container is dlgWidth wide and centred in a full-window outer layout.
            rllp = new RelativeLayout.LayoutParams(dlgWidth, RelativeLayout.LayoutParams.WRAP_CONTENT);
            rllp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
            container2 = new RelativeLayout(appContext);
            container2.addView(container, rllp);

            rllp = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT);
            container2.setLayoutParams(rllp);
            window.setContentView(container2);
        }
        // Reached only on the quit ad path, since the other paths return inside the synchronized
        // block.
        if (quitAdTracker != null) {
            quitAdTracker.setScreenName(readyAdUrl + "####ShowAdEvent");
            quitAdTracker.send(new HitBuilders.AppViewBuilder().build());
            quitAdTracker.setScreenName(readyAdUrl + "####ShowAdEvent->" + packetName);
            quitAdTracker.send(new HitBuilders.AppViewBuilder().build());
        }
        return true;
    }
}
