package com.engine;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;

/**
 * AdMob banner. The view is made in LoadAd, so every other call before it does nothing. It starts
 * hidden; AdMgr shows it once it has loaded.
 */
public class AdmobBanner implements BannerAdObj
{
	/** Weight in AdMgr's weighted banner pick. */
	static final int RAND_SEED = 10;

	/**
	 * Set in the constructor; both load callbacks and the catch below report to it.
	 */
	AdMgr admgr = null;
	Activity context;
	String mUnitId;
	AdView adView = null;
	boolean bTop = false;

	public AdmobBanner(String unitId, AdMgr mgr, Activity act)
	{
		mUnitId = unitId;
		admgr = mgr;
		context = act;
	}

	AdListener listener = new AdListener()
	{
		@Override
		public void onAdLoaded()
		{
			// Both outcomes report this banner's weight, so AdMgr hears a failed load the same way
			// as a good one.
			admgr.onBannerAdFinish(AdmobBanner.this, true, GetRandSeed());
		}

		@Override
		public void onAdFailedToLoad(int errorCode)
		{
			admgr.onBannerAdFinish(AdmobBanner.this, false, GetRandSeed());
		}
	};

	public void LoadAd(Activity act, RelativeLayout layout, View glView)
	{
		try
		{
			// A second call only requests again; the view is made and placed once.
			if (adView == null)
			{
				// The activity passed here replaces the one given to the constructor.
				context = act;
				adView = new AdView(act);
				adView.setAdSize(AdSize.BANNER);
				adView.setAdUnitId(mUnitId);
				adView.setAdListener(listener);
				adView.setVisibility(View.GONE);

				RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
						RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
				params.addRule(RelativeLayout.CENTER_HORIZONTAL);
				// bTop from an earlier TopAd call picks the edge; without one the banner sits at
				// the bottom.
				params.addRule(bTop ? RelativeLayout.ALIGN_PARENT_TOP : RelativeLayout.ALIGN_PARENT_BOTTOM);
				layout.addView(adView, params);
			}
			adView.loadAd(new AdRequest.Builder().build());
		}
		catch (Exception e)
		{
			// A failure while making or placing the view is reported as a failed load, like
			// onAdFailedToLoad.
			admgr.onBannerAdFinish(this, false, GetRandSeed());
		}
	}

	public void Show(boolean bShow)
	{
		if (adView == null)
			return;

		if (bShow)
		{
			adView.setVisibility(View.VISIBLE);
			// Raised above the other views in the layout so nothing drawn later covers it.
			adView.bringToFront();
		}
		else
		{
			adView.setVisibility(View.GONE);
		}
	}

	/**
	 * The position is remembered, so a call before LoadAd still places the view when it is made.
	 */
	public void TopAd(boolean top)
	{
		bTop = top;
		if (adView == null)
			return;

		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) adView.getLayoutParams();
		if (params == null)
			return;
		// A rule set to 0 is cleared.
		params.addRule(RelativeLayout.ALIGN_PARENT_TOP, top ? RelativeLayout.TRUE : 0);
		params.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM, top ? 0 : RelativeLayout.TRUE);
		// Setting the params back makes the layout apply the changed rules.
		adView.setLayoutParams(params);
	}

	/**
	 * Always the fixed RAND_SEED, so every AdMob banner weighs the same.
	 */
	public int GetRandSeed()
	{
		return RAND_SEED;
	}

	public void OnPause()
	{
		if (adView != null)
			adView.pause();
	}

	public void OnResume()
	{
		if (adView != null)
			adView.resume();
	}
}
