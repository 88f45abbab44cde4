package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (no ad service here): hears an ad's load, open and close. Every
 * callback does nothing unless overridden.
 */
public abstract class AdListener {
	public void onAdClosed() {
	}

	public void onAdFailedToLoad(int errorCode) {
	}

	public void onAdLeftApplication() {
	}

	public void onAdOpened() {
	}

	public void onAdLoaded() {
	}
}
