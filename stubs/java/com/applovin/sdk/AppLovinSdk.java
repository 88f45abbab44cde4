package com.applovin.sdk;

import android.content.Context;

/**
 * Stand-in for the AppLovin SDK (no ad service here): one shared instance holding the ad service.
 */
public class AppLovinSdk {
	private static AppLovinSdk instance;

	private final AppLovinAdService adService = new AppLovinAdService();

	private AppLovinSdk() {
	}

	public static void initializeSdk(Context context) {
		getInstance(context);
	}

	public static synchronized AppLovinSdk getInstance(Context context) {
		if (instance == null)
			instance = new AppLovinSdk();
		return instance;
	}

	public AppLovinAdService getAdService() {
		return adService;
	}
}
