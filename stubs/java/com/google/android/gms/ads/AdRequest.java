package com.google.android.gms.ads;

/**
 * Stand-in for the AdMob SDK (no ad service here): an ad request carries nothing.
 */
public class AdRequest {
	/** Error code passed to onAdFailedToLoad when the ad has no unit id. */
	public static final int ERROR_CODE_INVALID_REQUEST = 1;

	AdRequest() {
	}

	public static class Builder {
		public AdRequest build() {
			return new AdRequest();
		}
	}
}
