/*
 * Wraps an AppLovin interstitial as a full-screen provider for AdMgr. It requests an ad in its
 * constructor, keeps the received ad until Show renders it, and reports each load result to
 * AdMgr.onFullAdFinish. Another ad is requested after one is hidden, or 10 seconds after a failed
 * load.
 */
package com.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.applovin.adview.AppLovinInterstitialAd;
import com.applovin.adview.AppLovinInterstitialAdDialog;
import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;
import com.applovin.sdk.AppLovinAdLoadListener;
import com.applovin.sdk.AppLovinAdService;
import com.applovin.sdk.AppLovinAdSize;
import com.applovin.sdk.AppLovinSdk;

public class AppLovin implements FullAdObj 
{
	AdMgr admgr = null;
	int index = -1;
	AppLovinInterstitialAdDialog adDialog;
	AppLovinAd al;
	boolean bShow = false;
	
	Activity context;

	public AppLovin(AdMgr mgr, Activity act)
	{
		admgr = mgr;
		context = act;
		
		AppLovinSdk.initializeSdk(context);
		
		LoadAd();
	}
	
	public void OnStart()
	{		
	}
	
	public void OnPause()
	{				
	}
	
	public void OnResume()
	{		
	}
	
	public void OnStop()
	{				
	}
	
	public void OnDestroy()
	{				
	}
	
	public void OnBackPress()
	{		
	}
	
	/**
	 * Renders only an ad that has been received, and clears it so the same ad is not shown twice;
	 * the next one is requested when adHidden fires.
	 */
	public void Show(boolean bShow)
	{
		if (bShow && al != null)
		{
			admgr.hideAd(); // show full ad, hide banner
			admgr.fullAdShowTimes++;
			adDialog.showAndRender(al);
			al = null;
		}
	}
	
	public boolean IsShow()
	{
		return bShow;
	}
	
	public void LoadAd() 
	{
		AppLovinSdk sdk = AppLovinSdk.getInstance(context);
		AppLovinAdService adService = sdk.getAdService();
		adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, alDelegate);
		
		adDialog = AppLovinInterstitialAd.create(sdk, context);
		adDialog.setAdDisplayListener(disDelegate);
	}
	
	protected AppLovinAdLoadListener alDelegate = new AppLovinAdLoadListener()
	{
		@Override
		public void adReceived( AppLovinAd ad )
		{
			al = ad;
			// The index is fixed once: a "[applovin]7" config line gives 7, otherwise a fresh
			// counter value.
			if (index == -1)
			{
				String buff = admgr.GetCfgString("[applovin]", context);
				if (buff != null && buff.length() > 0)
					index = Integer.parseInt(buff);
				else
					index = admgr.GetFullAdIdCounter();
			}
			
        	admgr.onFullAdFinish(AppLovin.this, true, index);
		}
		
		@Override
		public void failedToReceiveAd( int errorCode )
		{
			al = null;
        	admgr.onFullAdFinish(AppLovin.this, false, index);
			handler.sendEmptyMessageDelayed(1, 10000);
		}
	};
	
	protected AppLovinAdDisplayListener disDelegate = new AppLovinAdDisplayListener()
	{
		public void adDisplayed(AppLovinAd ad)
		{
			bShow = true;
			admgr.SendAnalytics("AppLovin");
		}
		
		public void adHidden(AppLovinAd ad)
		{
			bShow = false;
			handler.sendEmptyMessage(1);
		}
	};
	
	/**
	 * Message 1 requests the next ad; if the request throws, the failure is reported.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{
				case 1:
					try
					{
						AppLovinSdk sdk = AppLovinSdk.getInstance(context);
						AppLovinAdService adService = sdk.getAdService();
						adService.loadNextAd(AppLovinAdSize.INTERSTITIAL, alDelegate);
					}
					catch (Exception e)
					{
						admgr.onFullAdFinish(AppLovin.this, false, index);
					}

					break;
			}
			super.handleMessage(msg);
		}
	};

	@Override
	public void OnHome() {
	}
}
