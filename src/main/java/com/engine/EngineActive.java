/*
 * Hosts the native game view and exposes static entry points that native or other game code uses
 * to reach ads, sharing, dialogs, alarms, Google Play Games and device or time information. Most
 * UI entry points package their arguments into a Message for the static handler, or post a fixed
 * Runnable on adsHandler, so the work runs on the main thread. Both paths depend on onCreate
 * having stored this instance in engineActive and created the handler first. Lifecycle, Back key
 * and Home press events are forwarded to admgr. A background thread fills a shared network time
 * string.
 */
package com.engine;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.View;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.gamehelp.GameHelper;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesUtil;
import com.google.android.gms.games.Games;
import com.garvivik.Ad;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

import org.cocos2dx.lib.Cocos2dxActivity;
import org.cocos2dx.lib.Cocos2dxGLSurfaceView;

/**
 * One live instance is expected, because every static method reaches the activity through
 * engineActive, which the latest onCreate overwrites.
 */
public class EngineActive extends Cocos2dxActivity implements
		GameHelper.GameHelperListener, VideoAdListener {


	/**
	 * Passed to the GameHelper constructor in SignInGoogle, and used as the starting value of
	 * mRequestedClients.
	 */
	public static final int CLIENT_GAMES = 1;

	/**
	 * Message codes for the handler built in createHandler; each static sender sets one code, and
	 * handleMessage casts msg.obj to the type that sender stored.
	 */
	private static final int	HANDLER_SHOW_DIALOG = 1;
	private static final int	HANDLER_SHOW_URL = 2;
	private static final int	HANDLER_STORE_OPEN = 3;
	private static final int	HANDLE_SHARE_APP = 4;
	private static final int	HANDLE_SHARE_MSG = 5;
	private static final int	HANDLE_SHOW_TIPS = 6;
	private static final int 	HANDLE_SHOW_FULL_AD = 7;			//显示全屏广告
	private static final int	HANDLE_SHARE_FIXTOOL = 8;		    //分享修复插件
	private static final int    HANDLE_LOGIN_GOOGLE	= 10;			//登陆谷歌
	private static final int	HANDLE_SET_ALARM = 11;				//设置定时器
	private static final int	HANDLE_SEND_GOOGLEANALY = 12;		//发谷歌消息
	private static final int	HANDLE_START_ADMGR  = 13;			//初始化广告

	/**
	 * Positional format templates handed to ShareUtil; strShareScore also uses a third argument,
	 * the score, which strShareApp leaves out.
	 */
	public static String strShareApp = "I'm playing %1$s, %2$s";
	public static String strShareScore = "I'm playing %1$s, I got new score :%3$s , %2$s";
	
	/**
	 * Title and body of the confirmation dialog in DlgRating; nothing in this class assigns them.
	 */
	public static String strPinFenTitle;
	public static String strPinFenContext;
	
	/**
	 * Set in onCreate, so calling any static method that dereferences it before then throws
	 * NullPointerException.
	 */
	public static EngineActive engineActive;
	/**
	 * Built with the instance, configured in createAdMgr, then told about each lifecycle event,
	 * Back press and Home press.
	 */
	public AdMgr admgr = new AdMgr();
	/**
	 * Volatile because NetworkTimeRunnable writes it on its own thread while other threads read
	 * it; it stays empty until a request succeeds.
	 */
	private volatile String mNetworkTimeString = "";
	protected Cocos2dxGLSurfaceView mGLView;
	private static ProgressBar mProgressBar;
	
	/**
	 * These Runnables look up engineActive when they run, not when they are posted, so they act on
	 * whichever instance onCreate stored last.
	 */
	static final Runnable showVideoAdRunnable = new Runnable() {
	      public void run() {
	        if (engineActive.admgr != null)
	            engineActive.admgr.showVideoAd();
	   	}
	};
	
	static final Runnable unshowAdsRunnable = new Runnable() {
		public void run() {
		    if (engineActive.admgr != null)
			    engineActive.admgr.hideAd();
		}
	};
	
	static final Runnable showAdsRunnable = new Runnable() {
		public void run() {
		    if (engineActive.admgr != null)
			    engineActive.admgr.showAd();
		}
	};
	
	static final Runnable topAdsRunnable = new Runnable() {
		public void run() {
		    if (engineActive.admgr != null)
		      engineActive.admgr.topAd();
		}
	};
	
	static final Runnable bottomAdsRunnable = new Runnable() {
		public void run() {
		    if (engineActive.admgr != null) {
		      engineActive.admgr.bottomAd();
		   }
		}
	};
	
	static final Runnable quitAD = new Runnable() {
		public void run() {
			engineActive.showQuitAd();
		}
   };
   
   static final Runnable showLoading = new Runnable() {
     public void run() {
    	   engineActive._ShowLoading(true);
     }
  };
    static final Runnable hideLoading = new Runnable() {
  		public void run() {
               engineActive._ShowLoading(false);
  		}
    };
   /**
    * Created while the activity is being constructed on the main thread, so posted Runnables run
    * on the main looper.
    */
   final Handler adsHandler = new Handler();
   /**
    * Read once in createAdMgr during onCreate, so any value must be in place before that call.
    */
   protected String selfAnalyKey = null;
   protected int wedo1AdIndex = 0;
	/**
	 * Static and rebuilt by each onCreate, so messages sent before the first onCreate fail with
	 * NullPointerException.
	 */
	private static Handler handler;
	
	public native int nativeBuyItem(String itemKeyString, String itemKeyInteger, String itemKeyName);
	
	public static native void nativeOnMMStore(String orderId, boolean success, String failedRes);
	
	public static native String EnCodeOrderInfo(String orderInfo);
	
	InnerReceiver homeReceiver = null;
	
	/**
	 * Reacts to the close-system-dialogs broadcast whose reason extra is "homekey", which Android
	 * sends when Home is pressed.
	 */
	class InnerReceiver extends BroadcastReceiver {
	    final String SYSTEM_DIALOG_REASON_KEY = "reason";
	    final String SYSTEM_DIALOG_REASON_HOME_KEY = "homekey";

	    @Override
	    public void onReceive(Context context, Intent intent) {
	        String action = intent.getAction();
	        if (Intent.ACTION_CLOSE_SYSTEM_DIALOGS.equals(action)) {
	            String reason = intent.getStringExtra(SYSTEM_DIALOG_REASON_KEY);
	            // The reason extra can be absent on this broadcast, so a null reason is ignored.
	            if (reason != null) {

	                if (reason.equals(SYSTEM_DIALOG_REASON_HOME_KEY)) {
	                    if (engineActive.admgr != null) {
	                    	engineActive.admgr.OnHome();
	                    	// Queues a show message on the handler instead of calling admgr
	                    	// directly, so the ad call runs on the main thread.
	                    	ShowFullSceneAd();
	                    }
	                }
	            }
	        }
	    }
	}

   /**
    * Stays null until the first SignInGoogle with Play services available, which is why every
    * lifecycle forward checks it.
    */
   private GameHelper mGameHelp = null;
   protected int mRequestedClients = CLIENT_GAMES;


	@SuppressLint("HandlerLeak")
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// Asks for a full-screen layout with the status and navigation bars hidden; the flags are
		// set before super.onCreate builds the content.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			getWindow().getDecorView().setSystemUiVisibility(
					View.SYSTEM_UI_FLAG_LAYOUT_STABLE
							| View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
							| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
							| View.SYSTEM_UI_FLAG_FULLSCREEN
							| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		}

		super.onCreate(savedInstanceState);

		
		// Order matters: engineActive and the handler must exist before createAdMgr and the
		// message below, and relativelayout is read only after super.onCreate.
		EngineActive.engineActive = this;
		createHandler();
		createProgressBar();
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		this.createAdMgr();
		
		homeReceiver = new InnerReceiver();
		registerReceiver(homeReceiver, new IntentFilter(Intent.ACTION_CLOSE_SYSTEM_DIALOGS));
		
		this.InitializeTimeAlarm();
		// The network time fetch runs off the main thread; getCurrentNetworkTime returns an empty
		// string until it finishes.
		new Thread(new NetworkTimeRunnable()).start();
		// Queued rather than called here, so startAd and the first full-screen ad run on a later
		// pass of the main loop, after onCreate returns.
		Message msg = new Message();
		msg.what = HANDLE_START_ADMGR;
		handler.sendMessage(msg);
	}

	/**
	 * Clears existing alarms before setting them again, then schedules id 0 at 24*3600 = 86400
	 * seconds, the same (id, seconds) form SetAlarmTime uses.
	 */
	protected void InitializeTimeAlarm(){
		TimeAlarm.ClearTimeAlarm(this);
		TimeAlarm.SetTimeAlarm(this);
		TimeAlarm.SetAlarm(this, 0, 24*3600);
	}
	/**
	 * Wedo1 is registered as full-screen ad index 0 before Init, so it is in place when Init runs.
	 */
	private void createAdMgr()
	{
		if (admgr != null){
			admgr.AddFullAd(new Wedo1(admgr, this), 0);
			admgr.Init(this, relativelayout, mGLView, selfAnalyKey, this);
		}
	}
	/**
	 * The 60 by 60 pixel bar is centred in relativelayout and starts hidden; any exception is only
	 * printed, so onCreate continues without a bar.
	 */
	private void createProgressBar(){
		try {
			mProgressBar = new ProgressBar(this);
			
			RelativeLayout.LayoutParams progressParams = new RelativeLayout.LayoutParams(60, 60);
			progressParams.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
	        mProgressBar.setLayoutParams(progressParams);
	        relativelayout.addView(mProgressBar);
	        mProgressBar.setVisibility(View.GONE);
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	@SuppressLint("HandlerLeak")
	private void createHandler() {

		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				switch (msg.what) {
				case HANDLER_SHOW_DIALOG:
					// Each case casts msg.obj to what its sender stored; a sender using the wrong
					// type causes a ClassCastException on the main thread.
					showDialog(((DialogMessage) msg.obj).title,
							((DialogMessage) msg.obj).message);
					break;
				case HANDLER_SHOW_URL:
					try {
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse((String)msg.obj));
						startActivity(it);
					} catch(Exception e){
						e.printStackTrace();
					}
					break;
				case HANDLER_STORE_OPEN:
					ShowStore();
					break;
				case HANDLE_SHARE_APP:
					// The array order is file, text, url, as built in ShareApp.
					shareApp(((String[])msg.obj)[0], ((String[])msg.obj)[1], ((String[])msg.obj)[2]);
					break;
				case HANDLE_SHARE_MSG:
					showShareFromScore((String)msg.obj);
					break;
				case HANDLE_SHARE_FIXTOOL:
					shareFixTool((String)msg.obj);
					break;
				case HANDLE_SHOW_TIPS:
					showTips((String)msg.obj);
					break;
				case HANDLE_SHOW_FULL_AD:
					if (admgr != null)
					admgr.showFullAd(msg.arg1 != 0);
					break;
				case HANDLE_LOGIN_GOOGLE:
					SignInGoogle();
					break;	
				case HANDLE_SET_ALARM:
					// The int array holds {id, seconds} as packed by SetAlarmTime.
					settimealarm(((int[])msg.obj)[0], ((int[])msg.obj)[1]);
					break;
				case HANDLE_SEND_GOOGLEANALY:
					if (admgr != null)
					admgr.SendGoogleAnly(msg.getData().getString("name"));
					break;
				case HANDLE_START_ADMGR:
					if (admgr != null)
					{
						admgr.startAd();
						admgr.showFullAd(true);
					}
					break;	
				}
			}
		};
	}

	/**
	 * Starts the more-games activity directly instead of through the handler; a failure to start
	 * is printed and ignored.
	 */
	public static void ShowMoreGames(){
		try {
			Intent intent = new Intent();
			intent.setClass(engineActive, EngineMoreGames.class);
			engineActive.startActivity(intent);
		} catch (Exception e){
			e.printStackTrace();
		}

	}
	
	public static void ShowTips(String msgStr){
		Message msg = new Message();
		msg.what = HANDLE_SHOW_TIPS;
		msg.obj = msgStr;
		handler.sendMessage(msg);
	}
	
	/**
	 * Delegates to an overridable instance method; the base version returns "googleplay".
	 */
	public static String GetPublishPlatform(){
		return engineActive.GetPublishPlatformStr();
	}
	
	protected String GetPublishPlatformStr(){
		return "googleplay";
	}
	
	public static String getCurrentLanguage() {
		return Locale.getDefault().getLanguage();
	}
	public void SetNetworkTimeDate(String sDate){
		mNetworkTimeString = sDate;
	}
	public String GetNetworkTimeDate(){
		return mNetworkTimeString;
	}
	/**
	 * Returns the server Date header as decimal milliseconds since the epoch, "0" if the response
	 * had no Date header, or an empty string before success or after a failure.
	 */
	public static String getCurrentNetworkTime(){
		return engineActive.GetNetworkTimeDate();
	}
	
	/**
	 * Milliseconds since boot, including deep sleep, as a decimal string.
	 */
	public static String getElapsedRealtime(){
		return "" + SystemClock.elapsedRealtime();
	}
	
	/**
	 * Asks admgr directly on the caller's thread, while ShowVideoAD posts its work to the main
	 * thread.
	 */
	public static boolean IsVideoADReady() {
		return engineActive.isVideoAdReady();
	}
	
	public static void ShowVideoAD() {
		engineActive.showVideoAD();
	}
	
	protected void showVideoAD(){
		engineActive.adsHandler.post(showVideoAdRunnable);
	}
	
	protected boolean isVideoAdReady(){
		return admgr.isVideoAdReady();
	}
	
	protected boolean isVungleADAvailable(){
		return false;
	}
	
	public static void showMessageBox(String title, String message) {
		Message msg = new Message();
		msg.what = HANDLER_SHOW_DIALOG;
		msg.obj = new DialogMessage(title, message);
		handler.sendMessage(msg);
	}

	public static void ShowLink(String url) {
		Message msg = new Message();
		msg.what = HANDLER_SHOW_URL;
		msg.obj = url;
		handler.sendMessage(msg);
	}
	
	/**
	 * finish leads to onDestroy, which ends the process.
	 */
	public static void quitApp() {
		engineActive.finish();
	}
	
	public static void ShowAd() {
		engineActive.adsHandler.post(showAdsRunnable);
	}
	
	public static void HideAd() {
		engineActive.adsHandler.post(unshowAdsRunnable);
	}
	
	public static void TopAd() {
		engineActive.adsHandler.post(topAdsRunnable);
	}
	
	public static void BottomAd() {
		engineActive.adsHandler.post(bottomAdsRunnable);
	}
	
	public static void ShowQuitAd() {
		engineActive.adsHandler.post(quitAD);
	}
	
	public static void ShowLoading() {
		engineActive.adsHandler.post(showLoading);
	}
	
	public static void HideLoading() {
		engineActive.adsHandler.post(hideLoading);
	}

	public static void ShowPayStore() {
		Message msg = new Message();
		msg.what = HANDLER_STORE_OPEN;
		handler.sendMessage(msg);
	}

	public static void ShareApp(String lpFile, String lpText, String lpUrl){
		String[] arr={lpFile,lpText,lpUrl};
		Message msg = new Message();
		msg.what = HANDLE_SHARE_APP;
		msg.obj = arr;
		handler.sendMessage(msg);
	}
	
	public static void ShowShareFromScore(String msgStr){
		Message msg = new Message();
		msg.what = HANDLE_SHARE_MSG;
		msg.obj = msgStr;
		handler.sendMessage(msg);
	}
	
	public static void ShowFullSceneAd(){
		Message msg = new Message();
		msg.what = HANDLE_SHOW_FULL_AD;
		msg.arg1 = 1;
		handler.sendMessage(msg);
	}
	
	public static void HideFullSceneAd(){
		Message msg = new Message();
		msg.what = HANDLE_SHOW_FULL_AD;
		msg.arg1 = 0;
		handler.sendMessage(msg);
	}
	
	/**
	 * Reads the counter on the caller's thread and returns 0 when there is no admgr.
	 */
	public static int FullSceneAdShowTimes() {
		return engineActive.admgr != null ? engineActive.admgr.fullAdShowTimes : 0;
	}
	
	
	/**
	 * After admgr.OnDestroy there is a 450 ms pause, and an interruption still leads on to the
	 * exit; System.exit(0) ends the process, so the static engineActive and handler do not carry
	 * over into a later launch.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		if (admgr != null) admgr.OnDestroy();
		try {
			Thread.sleep(450);
		} catch (InterruptedException e) {
		}
		System.exit(0);
	}

	@Override
	protected void onStart() {
		super.onStart();
		
		if (admgr != null) admgr.OnStart();
		if (mGameHelp != null)
			mGameHelp.onStart(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		if (admgr != null) admgr.OnPause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		if (admgr != null) admgr.OnResume();
	}

	@Override
	public void onStop() {
		super.onStop();
		if (admgr != null) admgr.OnStop();
		if (mGameHelp != null)
			mGameHelp.onStop();
	}

	/**
	 * Back is consumed by returning true after admgr.OnBack, so the default finish does not run;
	 * Menu is consumed and does nothing; every other key goes to the superclass.
	 */
	@Override
	public boolean onKeyDown(int pKeyCode, KeyEvent pKeyEvent) {

		boolean ret = true;
		
		switch (pKeyCode) {
		// this key only for android
		case KeyEvent.KEYCODE_BACK:
			if (admgr != null) admgr.OnBack();
			break;
		// this key only for android
		case KeyEvent.KEYCODE_MENU:
			break;
		default:
			ret = super.onKeyDown(pKeyCode, pKeyEvent);
		}
		
		return ret;
	}

	private void showTips(String msg){
		Toast.makeText(this,msg, Toast.LENGTH_SHORT).show();
	}
	
	/**
	 * The Ok listener is empty because a button on an AlertDialog closes the dialog by itself.
	 */
	@Override
	public void showDialog(String title, String message) {
		Dialog dialog = new AlertDialog.Builder(this)
				.setTitle(title)
				.setMessage(message)
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int whichButton) {
					}
				}).create();
		
		dialog.show();
	}

	/**
	 * nNeedDlg 0 opens the store page at once; any other value asks first with the strPinFen
	 * texts.
	 */
	protected void DlgRating(int nNeedDlg) {
		
		final String strUrl = "market://details?id="+engineActive.getPackageName();
		
		if (nNeedDlg==0) {
			try {
				Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
				startActivity(it);
			} catch(Exception e){
				e.printStackTrace();
			}
		} else {
			Dialog dialog = new AlertDialog.Builder(this)
			.setTitle(strPinFenTitle)
			.setMessage(strPinFenContext)
			.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					try {
						Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(strUrl));
						startActivity(it);
					} catch (Exception e){
						e.printStackTrace();
					}
					dialog.dismiss();
				}
			}).setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
					dialog.dismiss();
				}
			}).create();
			
			dialog.show();
		}
	}
	
	/**
	 * Shows the quit ad from the Ad library for this activity.
	 */
	protected void showQuitAd() {
    	Ad.ShowQuitAd(this);
	}

	public static long GetMoreGamesVersion() {
		return Ad.GetVersionTime();
	}

    /**
     * Opens the URL from a new thread, with FLAG_ACTIVITY_NEW_TASK; the view argument is not used.
     */
    public void loadurl(final WebView view,final String url)
    {
        new Thread()
        {
            public void run()
            {
                try {
                	Uri uri = Uri.parse(url);
                	Intent it = new Intent(Intent.ACTION_VIEW, uri);
                	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                	EngineActive.this.startActivity(it);
                } catch (Exception e) {
                	e.printStackTrace();
                }
            }
        }.start();
    }

    public void loadmarket(WebView view,String urladdr)
    {
    	try {
    		Uri uri = Uri.parse(urladdr);
        	Intent it = new Intent(Intent.ACTION_VIEW, uri);
        	it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        	EngineActive.this.startActivity(it);
    		
    	} catch (Exception e) {
    		String strHttp = urladdr.replaceFirst("market://", "https://play.google.com/store/apps/");
    		loadurl(view,strHttp);
    	}
    }
    
    /**
     * Showing raises the bar above the GL view; hiding raises the GL view again, if one is set, so
     * it takes input on top.
     */
    private void _ShowLoading(boolean bShow){
    	if (bShow){
    		mProgressBar.setVisibility(View.VISIBLE);
    		mProgressBar.bringToFront();
    	} else {
    		mProgressBar.setVisibility(View.GONE);
    		if (mGLView != null)
    		  mGLView.bringToFront();
    	}
    }
    /**
     * The base version only shows a notice dialog; a subclass can override it with a real store.
     */
    protected void ShowStore() {
    	Dialog dialog = new AlertDialog.Builder(this)
    	.setTitle("Alert")
    	.setMessage("Is not opening...")
    	.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int whichButton) {
    			dialog.dismiss();
    		}
    	}).create();
    	dialog.show();
    }
    
    /**
     * Text and URL are joined with no separator, so callers must include any space.
     */
    private void shareApp(String lpFile, String lpText, String lpUrl) {
			ShareUtil.shareDirect(this, lpFile, lpText + lpUrl);
	}

    private void showShareFromScore(String strMsg){
		// Shares the score template and message with the share.jpg asset.
		ShareUtil.share(this, strShareScore,strMsg,ShareFileUtil.getShareFileFromAsset(this, "share.jpg"));
	}
    
    private void shareFixTool(String appname){
		ShareUtil.fixtoolshare(appname,this, strShareApp,null,ShareFileUtil.getShareFileFromAsset(this, "share.jpg"));
	}
    /**
     * Runs on the caller's thread, not through the handler.
     */
    public static boolean hasShareTool(String appname){
		return ShareUtil.hasShareTool(engineActive,appname);
	}
	
	public static void ShareAppFixTool(String toolname){
		Message msg = new Message();
		msg.what = HANDLE_SHARE_FIXTOOL;
		msg.obj = toolname;
		handler.sendMessage(msg);
	}

	public static void C2JFBLogout() {
		engineActive.FacebookLogout();
	}
	
	public static void C2JFBLogin() {
		engineActive.FacebookLogin();
	}
	
	protected void FacebookLogout() {
	}
	
	protected void FacebookLogin() {
	}
	
    public native void nativeFBFetchSuccess();
    public native void nativeFBShareSuccess();
    public native void nativeFBInviteSuccess(int count);
	
	/**
	 * True only when the availability check returns SUCCESS; updates or disabled services count as
	 * false.
	 */
	public static boolean GooglePlayServicesIsEnable(){
		return GooglePlayServicesUtil.isGooglePlayServicesAvailable(engineActive) == ConnectionResult.SUCCESS;
	}
	
	public static void ShowLeaderboard(String leaderboardId){
		engineActive.OnLeaderboard(leaderboardId);
	}
	
	public static void ShowAchievement(){
		engineActive.OnAchievement();
	}
	
	public static void SubmitScore(String leaderboardId, int score){
		engineActive.OnReportScore(leaderboardId, score);
	}
	
	public static void UnLockAchievement(String achievementId){
		engineActive.OnUnLockAchievement(achievementId);
	}
	
	public static void IncrementAchievement(String achievementId, int numSteps){
		engineActive.OnIncrementAchievement(achievementId, numSteps);
	}
	
	public static String GetPlayerName(){
		return engineActive.GetCurrentUserName();
	}
	
	/**
	 * Packs {id, seconds} so the alarm is set on the main thread by settimealarm.
	 */
	public static void SetAlarmTime(int id, int seconds){
		Message msg = new Message();
		msg.what = HANDLE_SET_ALARM;
		int[] arr = {id,seconds};
		msg.obj = arr;
		handler.sendMessage(msg);
	}
	
	protected void settimealarm(int id, int seconds){
		TimeAlarm.SetAlarm(this, id, seconds);
	}
	
	/**
	 * Forwards results, including those from the Games screens launched with request code 0, to
	 * GameHelper once it exists.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (mGameHelp != null)
			mGameHelp.onActivityResult(requestCode, resultCode, data);
		
	}
	public static void SendGoogleAnyMsg(String ScreenName){
		Message msg = new Message();
		msg.what = HANDLE_SEND_GOOGLEANALY;
		Bundle bundle = new Bundle();
		bundle.putString("name", ScreenName);
		msg.setData(bundle);
		handler.sendMessage(msg);
	}
	/**
	 * Only queues sign-in; the handler ignores arg1.
	 */
	public static void LoginGoogle(){
		Message msg = new Message();
		msg.what    = HANDLE_LOGIN_GOOGLE;
		msg.arg1	= 0;
		handler.sendMessage(msg);
	}
	public static boolean IsLoginGoogle(){
		if (engineActive.mGameHelp == null) return false;
		return engineActive.mGameHelp.isSignedIn();
	}
	public static int  getFullAdIntervalSec(){
		return engineActive.admgr.getFullAdIntervalSec();
	}

	/**
	 * Does nothing if Play services is not available; otherwise it creates and sets up GameHelper
	 * once, then starts sign-in if the user is not signed in.
	 */
	protected void SignInGoogle(){
		int res = GooglePlayServicesUtil.isGooglePlayServicesAvailable(this);
		if (res == ConnectionResult.SUCCESS) {
			if (mGameHelp == null)
			{
				mGameHelp = new GameHelper(this, CLIENT_GAMES);
				mGameHelp.setup(this);
			}
            if (!mGameHelp.isSignedIn()) {
                mGameHelp.beginUserInitiatedSignIn();
            }
        }
	}
	
	/**
	 * LoginGoogle only queues sign-in, so the second check on this call sees the same state, and
	 * the screen opens only if the user was already signed in.
	 */
	public void OnLeaderboard(String leaderboardId) {
		if (mGameHelp == null || !mGameHelp.isSignedIn())
			LoginGoogle();
		if (mGameHelp != null && mGameHelp.isSignedIn())
		{
			// A null or empty id opens the list of all leaderboards instead of a single
			// leaderboard.
			if (leaderboardId != null && leaderboardId.length() != 0)
				startActivityForResult(Games.Leaderboards.getLeaderboardIntent(mGameHelp.getApiClient(), leaderboardId), 0);
			else startActivityForResult(Games.Leaderboards.getAllLeaderboardsIntent(mGameHelp.getApiClient()), 0);
		}
	}

	public void OnAchievement() {
		if (mGameHelp == null || !mGameHelp.isSignedIn())
			LoginGoogle();
		if (mGameHelp != null && mGameHelp.isSignedIn())
		    startActivityForResult(Games.Achievements.getAchievementsIntent(mGameHelp.getApiClient()), 0);
	}

	/**
	 * A score reported while signed out triggers a sign-in request but is not submitted or kept.
	 */
	public void OnReportScore(String leaderboardId, int score) {
		if (mGameHelp == null || !mGameHelp.isSignedIn())
			LoginGoogle();
		if (mGameHelp != null && mGameHelp.isSignedIn())
			Games.Leaderboards.submitScore(mGameHelp.getApiClient(), leaderboardId, score);
	}

	/**
	 * Unlocks and increments follow the same rule and are dropped while signed out.
	 */
	public void OnUnLockAchievement(String achievementid) {
		if (mGameHelp == null || !mGameHelp.isSignedIn())
			LoginGoogle();
		if (mGameHelp != null && mGameHelp.isSignedIn())
		Games.Achievements.unlockImmediate(mGameHelp.getApiClient(), achievementid);
	}

	public void OnIncrementAchievement(String achievementid, int numSteps) {
		if (mGameHelp == null || !mGameHelp.isSignedIn())
			LoginGoogle();
		if (mGameHelp != null && mGameHelp.isSignedIn())
		Games.Achievements.incrementImmediate(mGameHelp.getApiClient(), achievementid, numSteps);
	}

	public String GetCurrentUserName() {
		// Returns an empty string while the user is not signed in.
		return mGameHelp != null && mGameHelp.isSignedIn() ? Games.Players.getCurrentPlayer(mGameHelp.getApiClient()).getDisplayName() : "";
	}

	/**
	 * Returns null while signed out, matching the empty name in GetCurrentUserName.
	 */
	public Uri GetCurrentUserImageURI() {
		return mGameHelp != null && mGameHelp.isSignedIn() ? Games.Players.getCurrentPlayer(mGameHelp.getApiClient()).getHiResImageUri() : null;
	}
	
	/**
	 * Both sign-in callbacks do nothing, so callers learn the outcome only by polling
	 * IsLoginGoogle.
	 */
	@Override
	public void onSignInFailed() {
		
	}

	@Override
	public void onSignInSucceeded() {
		
	}
    /**
     * Takes the network time from the HTTP Date header of a public page, picking the host by
     * whether the language is "zh". Connect and read time out after 3000 ms each, and any
     * exception leaves the stored time unchanged.
     */
    public class NetworkTimeRunnable implements Runnable {

        public void run() {
            try {
            	String sLan = getCurrentLanguage();
            	String turl = "http://www.bing.com";
            	if (sLan.equals("zh")){
            		turl = "http://www.baidu.com";
            	}
                URL url = new URL(turl);
                HttpURLConnection uc = (HttpURLConnection) url.openConnection();
                uc.setRequestProperty("User-Agent", "Mozilla/5.0");
                uc.setDoInput(true);
                uc.setRequestMethod("GET");
                uc.setUseCaches(false);
                uc.setInstanceFollowRedirects(true);
                uc.setRequestProperty("Content-Type",
                        "application/x-www-form-urlencoded");
                uc.setRequestProperty("Content-Length", "0");
                uc.setConnectTimeout(3000);
                uc.setReadTimeout(3000);
                uc.connect();

                // getDate returns milliseconds since the epoch, or 0 when the response has no Date
                // header.
                long ld = uc.getDate();
                uc.disconnect();
                engineActive.SetNetworkTimeDate("" + ld);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
	/**
	 * Passes the finished flag through to native code.
	 */
	@Override
	public void onVideoAdCompleted(boolean finished) {
		nativeOnVideoAdCompleted(finished);
	}

    public native void nativeOnVideoAdCompleted(boolean finished);
    
    /**
     * Reads the first line of /proc/meminfo, for example "MemTotal:  2048000 kB", which splits on
     * whitespace into three parts. The second part is divided by 1024 to give 2000 MB, and integer
     * division truncates, so 2047999 gives 1999. A missing file or read error gives 0.
     */
    public static long GetDeviceMemory()
	{
		String filePath = "/proc/meminfo";
		try
		{
			FileReader fileReader = new FileReader(filePath);
			BufferedReader bufferedReader = new BufferedReader(fileReader, 8 * 1024);
			String load = bufferedReader.readLine();
			String[] str = load.split("\\s+");
			long initial_memory = Integer.parseInt(str[1]) / 1024;
			bufferedReader.close();
			return initial_memory;
		}
		catch (FileNotFoundException e)
        {
            return 0;
        }
		catch (IOException e)
        {
             return 0;
        }
	}
}
