package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.view.Gravity;
import android.widget.TextView;

import standin.StandIn;

/**
 * Stand-in for the AdMob SDK (no ad service here): the banner is a plain view with a solid
 * background and the words "AdMob banner". loadAd reports onAdLoaded on the main thread (or
 * onAdFailedToLoad when no unit id is set); pause and resume do nothing.
 */
public class AdView extends TextView {
	static final int COLOR = 0xFF1A73E8;

	private String adUnitId;
	private AdListener adListener;

	public AdView(Context context) {
		super(context);
		setText("AdMob banner");
		setTextColor(Color.WHITE);
		setBackgroundColor(COLOR);
		setGravity(Gravity.CENTER);
	}

	public void setAdSize(AdSize size) {
		float density = getResources().getDisplayMetrics().density;
		setMinWidth((int) (size.getWidth() * density));
		setMinHeight((int) (size.getHeight() * density));
	}

	public void setAdUnitId(String unitId) {
		adUnitId = unitId;
	}

	public void setAdListener(AdListener listener) {
		adListener = listener;
	}

	public void loadAd(AdRequest request) {
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (adListener == null)
					return;
				// A missing unit id is reported as a load failure here; the real AdView throws
				// when loadAd runs without one.
				if (adUnitId == null || adUnitId.length() == 0)
					adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
				else
					adListener.onAdLoaded();
			}
		});
	}

	public void pause() {
	}

	public void resume() {
	}
}
