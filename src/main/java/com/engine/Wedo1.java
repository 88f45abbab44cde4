/*
 * Full-screen ad wrapper around the Ad class, used by AdMgr as a FullAdObj. The constructor starts
 * Ad with the listener and requests a first load. The load callback settles the index on first
 * use, reports the result to AdMgr and copies interval and daily-limit settings from Ad into
 * AdMgr. bShowAd follows the showed and dismissed callbacks and gates Show.
 */
package com.engine;

import android.app.Activity;
import android.util.Log;

import com.garvivik.Ad;
import com.garvivik.AdListener;

public class Wedo1 implements FullAdObj {
	AdMgr admgr = null;
	int index = -1;
	boolean bShowAd = false;
	private AdListener listener = new AdListener()
	{
		public void OnAdLoaded(boolean success, String err) {
			// The index is settled only at the first load callback: from "[wedo1]" if set, else
			// from the full-ad counter. Later config changes have no effect.
			if(index==-1)
			{
				String buff = admgr.GetCfgString("[wedo1]", context);
				if(buff!=null&&buff.length()>0)
				{
					index = Integer.parseInt(buff);
				}
				else
				{
					index = admgr.GetFullAdIdCounter();
				}
			}
			admgr.onFullAdFinish(Wedo1.this, success, index);
			Log.w("wedo1","ad loaded "+err);
			// These settings are copied on every load callback, whether it succeeded or not.
			admgr.primatead_intervalsec = Ad.GetJniAdInterval();
			admgr.fullad_reflashsec = Ad.GetFullAdResetInterval();
			admgr.fullad_intervalsec = Ad.GetFullAdInterval();
			admgr.videotimes_daylimit = Ad.GetVideoTimesLimit();
		}

		public void OnAdShowed()
		{
			bShowAd = true;
			Log.w("wedo1","ad showed");
			admgr.fullAdShowTimes++;
		}
		public void OnAdDismissed()
		{
			bShowAd = false;
			Log.w("wedo1","ad dismissed");
		}
		
	};
	Activity context;
	public Wedo1(AdMgr mgr,Activity context)
	{
		admgr = mgr;
		this.context = context;
		Ad.Start(this.context, listener, null, true);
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
	
	public void OnHome()
	{
		Ad.ResetAd(context);
	}
	
	public void OnBackPress()
	{
	}
	
	public void Show(boolean bShow)
	{
		if(bShow)
		{
			// No ad is shown while one is already on screen; passing false does nothing.
			if(Ad.IsAdReady()&&bShowAd==false)
				Ad.ShowAd(context);
		}
	}
	public void LoadAd()
	{
		Ad.LoadAd(context);
	}
	public boolean IsShow() {
		return bShowAd;
	}

}
