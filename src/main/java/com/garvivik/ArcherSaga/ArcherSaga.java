/*
 * Activity that fills the inherited sharing fields, registers banner, full-screen and video ad
 * providers with the inherited ad manager, then runs the base setup, shows a bottom banner and
 * starts in-app billing. The native library "game" is loaded once, when the class is first
 * initialized, before any activity instance exists. The lifecycle overrides only delegate to the
 * base class.
 */
package com.garvivik.ArcherSaga;

import android.os.Bundle;

import com.engine.Admob;
import com.engine.AdmobBanner;
import com.engine.AppLovin;
import com.engine.ChartBoost;
import com.engine.FacebookActivity;
import com.engine.Playheaven;
import com.engine.VungleVideo;

import java.util.ArrayList;

public class ArcherSaga extends FacebookActivity {

    // Loads the native game library on application startup.
    static {
        System.loadLibrary("game");
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// All sharing fields and ad registrations are set before super.onCreate, so they are
		// already in place whenever the base setup reads them.
		this.selfAnalyKey = "YOUR_ANALYTICS_TRACKING_ID";
		this.mFBAppID = "YOUR_FACEBOOK_APP_ID";
		this.mFBAppName = "Star War";
		this.mFBAppDes = "Play 'Archer Saga',You will enjoy it!";
		this.mFBAppLink = "https://play.google.com/store/apps/details?id=com.garvivik.ArcherSaga";
		this.mFBInviteMessage = "Hi~,Download it and play with me!";
		//admob
        admgr.AddBannerAd(new AdmobBanner("YOUR_ADMOB_BANNER_UNIT_ID", admgr,this));
		//playheaven
        admgr.AddFullAd(new Playheaven("YOUR_PLAYHEAVEN_TOKEN", "YOUR_PLAYHEAVEN_SECRET", "main_menu", admgr,this));
		admgr.AddFullAd(new Admob("YOUR_ADMOB_INTERSTITIAL_UNIT_ID", admgr,this));
		admgr.AddFullAd(new AppLovin(admgr,this));
		admgr.AddFullAd(new ChartBoost( "YOUR_CHARTBOOST_APP_ID", "YOUR_CHARTBOOST_APP_SIGNATURE", admgr,this));
		admgr.AddVideoAd(new VungleVideo("YOUR_VUNGLE_APP_ID", admgr,this));
        // Base setup runs only after every ad is registered, and the banner and billing start only
        // after that setup.
        super.onCreate(savedInstanceState);
        BottomAd();
		InitGoogleIAP();
	}
	@Override
	protected String GetPublishPlatformStr() {
		return "googleplay";
	}
	/**
	 * Replaces sku_list with a new list of thirteen product ids on each call, and sets the key
	 * before initGooglePlay so both are ready when it runs.
	 */
	protected void InitGoogleIAP(){
		sku_list=new ArrayList<String>();
		sku_list.add("googleipa_archersaga_life100");
		sku_list.add("googleipa_archersaga_life1500");
		sku_list.add("googleipa_archersaga_gem50");
		sku_list.add("googleipa_archersaga_gem120");
		sku_list.add("googleipa_archersaga_gem250");
		sku_list.add("googleipa_archersaga_gem650");

		sku_list.add("googleipa_archersaga_bow3");
		sku_list.add("googleipa_archersaga_bow4");
		sku_list.add("googleipa_archersaga_bow5");

		sku_list.add("googleipa_archersaga_mode2");
		sku_list.add("googleipa_archersaga_mode3");
		sku_list.add("googleipa_archersaga_mode4");
		sku_list.add("googleipa_archersaga_mode5");

		IabPublicKey="YOUR_GOOGLE_PLAY_LICENSE_PUBLIC_KEY";

		initGooglePlay();

	}
	@Override
	public void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	public void onPause(){
		super.onPause();

	}

	@Override
	protected void onResume(){
		super.onResume();
	}

	@Override
	public void onStart() {
		super.onStart();
	}

}
