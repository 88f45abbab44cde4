package com.garvivik;

/**
 * Hears the house ad's load, show and dismissal.
 */
public interface AdListener {
	/**
	 * When success is false the ad did not load, and err says why.
	 */
	void OnAdLoaded(boolean success, String err);
	void OnAdShowed();
	void OnAdDismissed();
}
