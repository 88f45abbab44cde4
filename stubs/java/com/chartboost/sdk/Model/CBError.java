package com.chartboost.sdk.Model;

/**
 * Stand-in for the Chartboost SDK (no ad service here): why an impression failed to load.
 */
public class CBError {
	public enum CBImpressionError {
		INTERNAL,
		NO_AD_FOUND,
		SESSION_NOT_STARTED
	}
}
