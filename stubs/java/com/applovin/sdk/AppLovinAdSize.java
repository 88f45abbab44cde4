package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK (no ad service here): the kind of ad asked for.
 */
public class AppLovinAdSize {
	public static final AppLovinAdSize INTERSTITIAL = new AppLovinAdSize();

	private AppLovinAdSize() {
	}
}
