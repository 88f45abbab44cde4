package com.google.android.gms.ads;

import android.app.Dialog;
import android.content.Context;

import standin.StandIn;

/**
 * Stand-in for the AdMob SDK (no ad service here): loadAd reports onAdLoaded on the main thread
 * (onAdFailedToLoad when no unit id is set). show() puts a plain dialog naming the unit on screen
 * and reports onAdOpened; closing it reports onAdClosed and uses the loaded ad up.
 */
public class InterstitialAd {
	static final int COLOR = 0xFF1A73E8;

	private final Context context;
	private String adUnitId;
	private AdListener adListener;
	private boolean loaded = false;
	private Dialog dialog;

	public InterstitialAd(Context context) {
		this.context = context;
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
				// A missing unit id reports onAdFailedToLoad here; the real InterstitialAd throws
				// IllegalStateException from loadAd instead.
				if (adUnitId == null || adUnitId.length() == 0) {
					loaded = false;
					if (adListener != null)
						adListener.onAdFailedToLoad(AdRequest.ERROR_CODE_INVALID_REQUEST);
					return;
				}
				loaded = true;
				if (adListener != null)
					adListener.onAdLoaded();
			}
		});
	}

	/** Does nothing unless an ad is loaded and none is on screen. */
	public void show() {
		if (!loaded || dialog != null)
			return;
		loaded = false;
		dialog = StandIn.show(context, "AdMob interstitial\n" + adUnitId, COLOR, new Runnable() {
			@Override
			public void run() {
				dialog = null;
				if (adListener != null)
					adListener.onAdClosed();
			}
		});
		if (adListener != null)
			adListener.onAdOpened();
	}
}
