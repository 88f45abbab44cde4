package com.chartboost.sdk;

import android.app.Activity;
import android.app.Dialog;

import com.chartboost.sdk.Model.CBError;

import java.util.HashSet;
import java.util.Set;

import standin.StandIn;

/**
 * Stand-in for the Chartboost SDK (no ad service here): caching a location reports
 * didCache... on the main thread; showing a cached one puts a plain dialog on the activity given
 * to startWithAppId and reports didDisplay...; closing it reports didDismiss... then didClose...
 * and uses the cache up. A rewarded video ends by itself after 3 seconds, reporting
 * didCompleteRewardedVideo first; closed earlier, it reports no completion.
 */
public class Chartboost {
	static final int COLOR = 0xFF6A1B9A;
	static final long VIDEO_MS = 3000;
	static final int VIDEO_REWARD = 1;

	private static Activity host;
	private static String appId;
	private static ChartboostDelegate delegate;
	private static final Set<String> interstitials = new HashSet<String>();
	private static final Set<String> rewardedVideos = new HashSet<String>();
	private static Dialog dialog;

	private Chartboost() {
	}

	/** Starts a new session: forgets what the previous one cached. */
	public static void startWithAppId(Activity activity, String id, String signature) {
		host = activity;
		appId = id;
		interstitials.clear();
		rewardedVideos.clear();
		dialog = null;
	}

	public static void setDelegate(ChartboostDelegate d) {
		delegate = d;
	}

	/**
	 * These lifecycle calls do nothing here; the real SDK relies on them to attach its ad views to
	 * the activity and clean them up.
	 */
	public static void onCreate(Activity activity) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	/** Closes whatever is on screen (reporting its dismissal) and lets the activity go. */
	public static void onDestroy(Activity activity) {
		if (activity != host)
			return;
		if (dialog != null)
			dialog.dismiss();
		host = null;
	}

	/** Closes a shown interstitial or video; returns whether there was one. */
	public static boolean onBackPressed() {
		if (dialog == null || !dialog.isShowing())
			return false;
		dialog.dismiss();
		return true;
	}

	public static void cacheInterstitial(final String location) {
		if (delegate != null && !delegate.shouldRequestInterstitial(location))
			return;
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (appId == null) {
					if (delegate != null)
						delegate.didFailToLoadInterstitial(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
					return;
				}
				// Every request is cached here once a session has started; the real service can
				// also answer NO_AD_FOUND.
				interstitials.add(location);
				if (delegate != null)
					delegate.didCacheInterstitial(location);
			}
		});
	}

	/** Does nothing unless the location is cached, nothing is on screen and the delegate agrees. */
	public static void showInterstitial(final String location) {
		if (host == null || dialog != null || !interstitials.contains(location))
			return;
		if (delegate != null && !delegate.shouldDisplayInterstitial(location))
			return;
		interstitials.remove(location);
		dialog = StandIn.show(host, "Chartboost interstitial\n" + location, COLOR, new Runnable() {
			@Override
			public void run() {
				dialog = null;
				if (delegate != null) {
					delegate.didDismissInterstitial(location);
					delegate.didCloseInterstitial(location);
				}
			}
		});
		if (delegate != null)
			delegate.didDisplayInterstitial(location);
	}

	public static void cacheRewardedVideo(final String location) {
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (appId == null) {
					if (delegate != null)
						delegate.didFailToLoadRewardedVideo(location, CBError.CBImpressionError.SESSION_NOT_STARTED);
					return;
				}
				rewardedVideos.add(location);
				if (delegate != null)
					delegate.didCacheRewardedVideo(location);
			}
		});
	}

	public static boolean hasRewardedVideo(String location) {
		return rewardedVideos.contains(location);
	}

	/** Does nothing unless the location is cached, nothing is on screen and the delegate agrees. */
	public static void showRewardedVideo(final String location) {
		if (host == null || dialog != null || !rewardedVideos.contains(location))
			return;
		if (delegate != null && !delegate.shouldDisplayRewardedVideo(location))
			return;
		rewardedVideos.remove(location);
		if (delegate != null)
			delegate.willDisplayVideo(location);
		final Dialog video = StandIn.show(host, "Chartboost rewarded video\n" + location, COLOR, new Runnable() {
			@Override
			public void run() {
				dialog = null;
				if (delegate != null) {
					delegate.didDismissRewardedVideo(location);
					delegate.didCloseRewardedVideo(location);
				}
			}
		});
		dialog = video;
		if (delegate != null)
			delegate.didDisplayRewardedVideo(location);
		StandIn.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only if this video is still on screen, i.e. was not closed early.
				if (dialog != video || !video.isShowing())
					return;
				if (delegate != null)
					delegate.didCompleteRewardedVideo(location, VIDEO_REWARD);
				video.dismiss();
			}
		}, VIDEO_MS);
	}
}
