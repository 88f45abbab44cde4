/*
 * Wraps the Chartboost SDK as a full-screen and rewarded-video ad source for AdMgr. The
 * constructor starts the SDK and registers the delegate. The first OnStart queues message 1, and
 * the handler then caches an interstitial. Delegate callbacks report load results to AdMgr, keep
 * the showAd and showVideoAd flags current, and queue further cache requests after a dismissal or
 * failure. The other lifecycle methods forward to the matching SDK calls.
 */
package com.engine;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;

import com.chartboost.sdk.Chartboost;
import com.chartboost.sdk.ChartboostDelegate;
import com.chartboost.sdk.Model.CBError;

public class ChartBoost implements FullAdObj, VideoAdObj {
	AdMgr admgr = null;
	boolean showAd = false;
	/**
	 * Stays -1 until the first interstitial is cached, so video results reported before then carry
	 * -1.
	 */
	int index = -1;
	Activity context;
	String mAppId;
	boolean isInit = false;
	boolean showVideoAd = false;

	protected ChartboostDelegate chartBoostDelegate = new ChartboostDelegate() {
		@Override
		public boolean shouldRequestInterstitial(String location) {
			return true;
		}

		@Override
		public boolean shouldDisplayInterstitial(String location) {
			return true;
		}

		@Override
		public void didCacheInterstitial(String location) {
			if (index == -1) {
				// A non-empty config value fixes the index; for example "3" gives index 3.
				// Otherwise AdMgr hands out the next counter value. Either way the index is
				// resolved only once.
				String buff = admgr.GetCfgString("[chartboost]", context);
				if (buff != null && buff.length() > 0) {
					index = Integer.parseInt(buff);
				} else {
					index = admgr.GetFullAdIdCounter();
				}
			}
			admgr.onFullAdFinish(ChartBoost.this, true, index);
		}

		@Override
		public void didFailToLoadInterstitial(String location,
				CBError.CBImpressionError error) {
			admgr.onFullAdFinish(ChartBoost.this, false, index);
			showAd = false;
			// Waits 10000 ms (10 seconds) before message 1 tries to cache again, rather than
			// retrying at once.
			handler.sendEmptyMessageDelayed(1, 10000);
		}

		@Override
		public void didDismissInterstitial(String location) {
			showAd = false;
			// Requests the next interstitial straight after dismissal, so one is ready for the
			// next Show.
			handler.sendEmptyMessage(1);
		}

		@Override
		public void didCloseInterstitial(String location) {
		}

		@Override
		public void didClickInterstitial(String location) {
		}

		@Override
		public void didDisplayInterstitial(String location) {
			admgr.hideAd();
			admgr.fullAdShowTimes++;
			showAd = true;
			admgr.SendAnalytics("Chartboost:" + mAppId);
		}

		@Override
		public boolean shouldDisplayRewardedVideo(String location) {
			// Set when the SDK asks permission to show the video, and cleared only in
			// didDismissRewardedVideo.
			showVideoAd = true;
			return true;
		}

		@Override
		public void didCacheRewardedVideo(String location) {
			admgr.onVideoAdFinish(ChartBoost.this, true, index);
		}

		@Override
		public void didFailToLoadRewardedVideo(String location,
				CBError.CBImpressionError error) {
			admgr.onVideoAdFinish(ChartBoost.this, false, index);
		}

		@Override
		public void didDismissRewardedVideo(String location) {
			showVideoAd = false;
		}

		@Override
		public void didCloseRewardedVideo(String location) {
		}

		@Override
		public void didClickRewardedVideo(String location) {
		}

		@Override
		public void didCompleteRewardedVideo(String location, int reward) {
			admgr.onVideoAdCompleted(null, true);
		}

		@Override
		public void didDisplayRewardedVideo(String location) {
		}

		@Override
		public void willDisplayVideo(String location) {
		}
	};

	/**
	 * Created without a Looper argument, so it binds to the creating thread's looper. Message 1
	 * caches an interstitial, and a thrown exception is reported as a failed load.
	 */
	private Handler handler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case 1:// 加载广告
				try {
					Chartboost.cacheInterstitial("Leaderboard");
				} catch (Exception e) {
					admgr.onFullAdFinish(ChartBoost.this, false, index);
				}
				break;
			}
			super.handleMessage(msg);
		}
	};

	public ChartBoost(String appId, String appKey, AdMgr mgr, Activity activity) {
		admgr = mgr;
		context = activity;
		mAppId = appId;

		Chartboost.startWithAppId(context, appId, appKey);

		Chartboost.setDelegate(chartBoostDelegate);

		// Notify the beginning of a user session.
		Chartboost.onCreate(context);
	}

	@Override
	public void OnStart() {
		Chartboost.onStart(context);
		// isInit makes only the first OnStart queue the initial cache request.
		if (!isInit) {
			handler.sendEmptyMessage(1);
			isInit = true;
		}
	}

	@Override
	public void OnPause() {
		Chartboost.onPause(context);
	}

	@Override
	public void OnResume() {
		Chartboost.onResume(context);
	}

	@Override
	public void OnStop() {
		Chartboost.onStop(context);
	}

	@Override
	public void OnDestroy() {
		Chartboost.onDestroy(context);
	}

	@Override
	public void OnBackPress() {
		Chartboost.onBackPressed();
	}

	@Override
	public void OnHome() {
	}

	@Override
	public void Show(boolean show) {
		// Show(false) does nothing; the interstitial closes through the SDK callbacks.
		if (show)
			Chartboost.showInterstitial("Leaderboard");
	}

	public void LoadAd() {
		Chartboost.cacheInterstitial("Leaderboard");
	}

	@Override
	public void ShowVideo() {
		// Shows nothing unless a rewarded video is already cached, for example after LoadVideo.
		if (IsVideoReady())
			Chartboost.showRewardedVideo("Leaderboard");
	}

	@Override
	public boolean IsVideoShow() {
		return showVideoAd;
	}

	@Override
	public boolean IsVideoReady() {
		return Chartboost.hasRewardedVideo("Leaderboard");
	}

	@Override
	public int GetIndex() {
		return index;
	}

	public void LoadVideo() {
		Chartboost.cacheRewardedVideo("Leaderboard");
	}

	@Override
	public boolean IsShow() {
		return showAd;
	}

}
