/*
 * Wraps one PlayHaven placement as a full-screen ad for AdMgr. The constructor sets the PlayHaven
 * credentials and preloads a request. The listener reports each load or failure to AdMgr under one
 * rotation index, and a Handler reloads the placement. bLoaded and bShowAd gate Show.
 */
package com.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.playhaven.PHConfig;
import com.playhaven.PHContentRequest;

/**
 * PlayHaven full-screen content for one placement. Each request is used once: a dismissal asks
 * for the next one at once, and a failed load retries 10 seconds later.
 */
public class Playheaven implements FullAdObj
{
	AdMgr admgr = null;
	/**
	 * Stays -1 until the first successful load picks the rotation index; that index is then kept
	 * for every later load and failure report.
	 */
	int index = -1;
	boolean bShowAd = false;
	boolean bLoaded = false;
	String mPlacement;
	PHContentRequest request;

	Activity context;

	public Playheaven(String token, String secret, String placement, AdMgr mgr, Activity act)
	{
		admgr = mgr;
		context = act;
		mPlacement = placement;

		// PHConfig's fields are static, so these credentials are shared by every instance, and the
		// last one built wins.
		PHConfig.token = token;
		PHConfig.secret = secret;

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

	public void OnHome()
	{
	}

	/**
	 * Sends the loaded request; with nothing loaded, or content already on screen, it does nothing.
	 */
	public void Show(boolean bShow)
	{
		// A false argument is ignored.
		if (bShow && bLoaded && !bShowAd && request != null)
			request.send();
	}

	public boolean IsShow()
	{
		return bShowAd;
	}

	public void LoadAd()
	{
		bLoaded = false;
		request = new PHContentRequest(context, mPlacement);
		request.setListener(phListener);
		request.preload();
	}

	protected PHContentRequest.Listener phListener = new PHContentRequest.Listener()
	{
		@Override
		public void onContentLoaded(PHContentRequest req)
		{
			bLoaded = true;
			if (index == -1)
			{
				// A non-empty "[playheaven]" config value fixes the index; otherwise AdMgr hands
				// out its next counter value.
				String buff = admgr.GetCfgString("[playheaven]", context);
				if (buff != null && buff.length() > 0)
					index = Integer.parseInt(buff);
				else
					index = admgr.GetFullAdIdCounter();
			}

			admgr.onFullAdFinish(Playheaven.this, true, index);
		}

		@Override
		public void onContentShown(PHContentRequest req)
		{
			admgr.hideAd(); // show full ad, hide banner
			admgr.fullAdShowTimes++;
			bShowAd = true;
			admgr.SendAnalytics("Playheaven:" + mPlacement);
		}

		@Override
		public void onContentDismissed(PHContentRequest req)
		{
			bShowAd = false;
			bLoaded = false;
			handler.sendEmptyMessage(1);
		}

		@Override
		public void onContentFailed(PHContentRequest req, String error)
		{
			bLoaded = false;
			// Before any successful load, index is still -1 here.
			admgr.onFullAdFinish(Playheaven.this, false, index);
			handler.sendEmptyMessageDelayed(1, 10000);
		}
	};

	/**
	 * Built with no Looper argument, so it posts to the looper of the thread that created this
	 * object, which must have one.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg)
		{
			switch(msg.what)
			{
				case 1:
					try
					{
						LoadAd();
					}
					catch (Exception e)
					{
						// A LoadAd that throws is reported as a failed load, and no further retry
						// is scheduled.
						admgr.onFullAdFinish(Playheaven.this, false, index);
					}

					break;
			}
			super.handleMessage(msg);
		}
	};
}
