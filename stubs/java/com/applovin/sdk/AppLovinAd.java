package com.applovin.sdk;

/**
 * Stand-in for the AppLovin SDK (no ad service here): one received ad, with no content.
 */
public class AppLovinAd {
}
