package com.applovin.sdk;

import standin.StandIn;

/**
 * Stand-in for the AppLovin SDK (no ad service here): every request is answered with a new ad,
 * reported through adReceived on the main thread.
 */
public class AppLovinAdService {
	AppLovinAdService() {
	}

	public void loadNextAd(AppLovinAdSize size, final AppLovinAdLoadListener listener) {
		// Every request gets an ad here, so failedToReceiveAd is never called; the real service
		// can fail to return one.
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.adReceived(new AppLovinAd());
			}
		});
	}
}
