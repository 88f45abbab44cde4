package com.applovin.adview;

import android.app.Dialog;
import android.content.Context;

import com.applovin.sdk.AppLovinAd;
import com.applovin.sdk.AppLovinAdDisplayListener;

import standin.StandIn;

/**
 * Stand-in for the AppLovin SDK (no ad service here): showAndRender puts a plain dialog on screen and
 * reports adDisplayed; closing it reports adHidden. The dialog is only built when shown.
 */
public class AppLovinInterstitialAdDialog {
	static final int COLOR = 0xFF2E7D32;

	private final Context context;
	private AppLovinAdDisplayListener displayListener;
	private Dialog dialog;

	AppLovinInterstitialAdDialog(Context context) {
		this.context = context;
	}

	public void setAdDisplayListener(AppLovinAdDisplayListener listener) {
		displayListener = listener;
	}

	/** Shows the given ad; does nothing while an ad from this dialog is already on screen. */
	public void showAndRender(final AppLovinAd ad) {
		if (dialog != null)
			return;
		dialog = StandIn.show(context, "AppLovin interstitial", COLOR, new Runnable() {
			@Override
			public void run() {
				dialog = null;
				if (displayListener != null)
					displayListener.adHidden(ad);
			}
		});
		if (displayListener != null)
			displayListener.adDisplayed(ad);
	}
}
