package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK (no ad service here): hears whether an ad was received.
 */
public interface AppLovinAdLoadListener {
	void adReceived(AppLovinAd ad);

	void failedToReceiveAd(int errorCode);
}
