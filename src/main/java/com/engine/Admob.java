/*
 * Wraps an AdMob interstitial as a full-screen provider for AdMgr. It starts loading in its
 * constructor, reports each load result to AdMgr.onFullAdFinish, and loads again when the ad
 * closes or 10 seconds after a failed load. The "[admob_full]" config line can override the ad
 * unit and fix the provider's index.
 */
package com.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;

public class Admob implements FullAdObj
{
    AdMgr admgr = null;
    int index = -1;
    boolean bShowAd = false;
    String mKey;
    AdRequest adRequest = new AdRequest.Builder().build();
    Activity context;

    protected InterstitialAd admobInterstitial;
    
	/**
	 * Message 1 loads another ad; if the load call throws, the interstitial is dropped and the
	 * failure reported.
	 */
	private Handler handler = new Handler() 
	{
		public void handleMessage(Message msg) 
		{
			switch(msg.what) 
			{
				case 1:
					try
					{
						admobInterstitial.loadAd(adRequest);
					}
					catch (Exception e)
					{
						admobInterstitial = null;
	                    admgr.onFullAdFinish(Admob.this, false, index);
					}
					break;
			}
			super.handleMessage(msg);
		}
	};
	
	AdListener listener;
    public Admob(String key, AdMgr mgr, Activity activity)
    {
        admgr = mgr;
        context = activity;
        
        // The config value is "index@unit"; a unit longer than one character replaces key, e.g.
        // "3@abc" gives unit "abc" and, on load, index 3.
        String buff = admgr.GetCfgString("[admob_full]", activity);
        if (null != buff && buff.length() > 0)
        {
	        String[] arr = buff.split("@");
	        if (arr.length >= 2 && arr[1].length() > 1)
	        	key = arr[1];
        }
        
        mKey = key;        
        admobInterstitial = new InterstitialAd(context);
    	admobInterstitial.setAdUnitId(key);

        listener = new AdListener()
        {
        	@Override
        	public void onAdClosed()
        	{
        		// Clearing bShowAd lets AdMgr advance the rotation again; the reload prepares the
        		// next ad.
        		bShowAd = false;
        		// 关闭的时候, 重新发送loadAd的请求
                handler.sendEmptyMessage(1);
        	}
        	
        	@Override
        	public void onAdFailedToLoad(int errorCode) 
        	{
        		// 加载失败，一定时间后 再次发送loadAd的请求, 以便预加载广告
                admgr.onFullAdFinish(Admob.this, false, index);
                handler.sendEmptyMessageDelayed(1, 10000);
        	}
        	@Override
        	public void onAdLeftApplication() 
        	{
        	}
        	@Override
        	public void onAdOpened() 
        	{
        		admgr.hideAd(); // show full ad, hide banner
        		admgr.fullAdShowTimes++;
                bShowAd = true;
                admgr.SendAnalytics("Admob:" + mKey);
        	}
        	
            @Override
            public void onAdLoaded()
            {
                // The index is fixed on the first successful load and reused afterwards: the
                // number before "@" when the value has two parts, otherwise a fresh counter value.
                if (index == -1)
                {
	        		String buff = admgr.GetCfgString("[admob_full]", context);
	        		if (buff != null && buff.length() > 0)
	        		{
	        			String[] arr = buff.split("@");
	        			if (arr.length >= 2)
	        				index = Integer.parseInt(arr[0]);
	        			else
	        				index = admgr.GetFullAdIdCounter();
	        		}
	        		else
	        			index = admgr.GetFullAdIdCounter();
                }

                admgr.onFullAdFinish(Admob.this, true, index);
            }
        };
        
    	LoadAd();
    }
    
    public void LoadAd()
    {
        try
        {
        	admobInterstitial.setAdListener(listener);
        	admobInterstitial.loadAd(adRequest);
        }
        catch (Exception e)
        {
            admobInterstitial = null;
            admgr.onFullAdFinish(Admob.this, false, index);
        }
    }

    @Override
    public boolean IsShow()
    {
        return bShowAd;
    }

    @Override
    public void OnStart()
    {
    }  
    @Override
    public void OnPause()
    {
    }
    @Override
    public void OnResume()
    {
    }
    @Override
    public void OnStop()
    {
    }
    @Override
    public void OnDestroy()
    {	
    }

    @Override
    public void OnBackPress()
    {	
    }
    @Override
    public void OnHome()
    {	
    }

    /**
     * Show(false) does nothing; visibility is tracked by the listener callbacks.
     */
    @Override
    public void Show(boolean bShow)
    {
    	if (bShow)
    	{
    		if (admobInterstitial != null)
    			admobInterstitial.show();
    	}
    }

}
