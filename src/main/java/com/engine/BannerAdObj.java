package com.engine;

import android.app.Activity;
import android.view.View;
import android.widget.RelativeLayout;

/**
 * Common shape of one banner ad provider. GetRandSeed is its weight in AdMgr's weighted pick.
 */
public interface BannerAdObj {
	void LoadAd(Activity act, RelativeLayout layout, View glView);
	void Show(boolean bShow);
	void TopAd(boolean bTop);
	/**
	 * A weight of 0 means the banner is never picked for showing.
	 */
	int GetRandSeed();
	void OnPause();
	void OnResume();
}
