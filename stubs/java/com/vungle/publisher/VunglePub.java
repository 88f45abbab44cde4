package com.vungle.publisher;

import android.app.Dialog;
import android.content.Context;
import android.os.SystemClock;

import standin.StandIn;

/**
 * Stand-in for the Vungle SDK (no ad service here): init caches a video, reporting
 * onAdPlayableChanged(true) on the main thread. playAd shows it as a plain dialog and reports
 * onAdStart; it ends by itself after 3 seconds with onVideoView(true, ...), or earlier when the
 * user closes it with onVideoView(false, ...). Then come onAdEnd, onAdPlayableChanged(false) and
 * a new cache, onAdPlayableChanged(true). It makes no Handler until it is used.
 */
public class VunglePub {
	static final int COLOR = 0xFFE65100;
	static final int VIDEO_MS = 3000;

	private static final VunglePub instance = new VunglePub();

	private Context context;
	private String appId;
	private EventListener[] listeners = new EventListener[0];
	private boolean playable = false;
	private boolean paused = false;
	private Dialog video;

	private VunglePub() {
	}

	public static VunglePub getInstance() {
		return instance;
	}

	/** Starts a new session for the app id and begins caching a video. */
	public void init(Context context, String appId) {
		this.context = context;
		this.appId = appId;
		playable = false;
		video = null;
		cache();
	}

	public void setEventListeners(EventListener... listeners) {
		this.listeners = listeners == null ? new EventListener[0] : listeners;
	}

	public void onPause() {
		paused = true;
	}

	public void onResume() {
		paused = false;
	}

	/** False while a video is playing. */
	public boolean isAdPlayable() {
		return playable && video == null;
	}

	/** The stand-in plays every ad the same way, whatever the config asks. */
	public void playAd(AdConfig config) {
		if (context == null || !isAdPlayable()) {
			for (EventListener l : listeners)
				l.onAdUnavailable(context == null ? "not initialised" : "no ad cached");
			return;
		}
		final long start = SystemClock.uptimeMillis();
		final boolean[] completed = { false };
		final Dialog d = StandIn.show(context, "Vungle video\n" + appId, COLOR, new Runnable() {
			@Override
			public void run() {
				video = null;
				int watched = completed[0] ? VIDEO_MS : (int) Math.min(VIDEO_MS, SystemClock.uptimeMillis() - start);
				for (EventListener l : listeners)
					l.onVideoView(completed[0], watched, VIDEO_MS);
				// Always reports false here; the real SDK passes true when the user clicked its
				// call to action.
				for (EventListener l : listeners)
					l.onAdEnd(false);
				playable = false;
				for (EventListener l : listeners)
					l.onAdPlayableChanged(false);
				cache();
			}
		});
		video = d;
		for (EventListener l : listeners)
			l.onAdStart();
		StandIn.postDelayed(new Runnable() {
			@Override
			public void run() {
				// Only if this video is still on screen, i.e. was not closed early.
				if (video != d || !d.isShowing())
					return;
				completed[0] = true;
				d.dismiss();
			}
		}, VIDEO_MS);
	}

	private void cache() {
		StandIn.post(new Runnable() {
			@Override
			public void run() {
				if (playable)
					return;
				playable = true;
				for (EventListener l : listeners)
					l.onAdPlayableChanged(true);
			}
		});
	}
}
