package com.google.android.gms.common;

import android.content.Context;

/**
 * Stand-in for the Play Services check: the stand-in services in stubs/ are always there.
 */
public class GooglePlayServicesUtil {
	/**
	 * Always SUCCESS here; the real check also reports Play Services as missing or outdated.
	 */
	public static int isGooglePlayServicesAvailable(Context context) {
		return ConnectionResult.SUCCESS;
	}
}
