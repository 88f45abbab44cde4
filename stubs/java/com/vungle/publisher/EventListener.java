package com.vungle.publisher;

/**
 * Stand-in for the Vungle SDK (no ad service here): hears a video ad's availability and play.
 */
public interface EventListener {
	void onAdEnd(boolean wasCallToActionClicked);

	void onAdStart();

	void onAdUnavailable(String reason);

	void onVideoView(boolean isCompletedView, int watchedMillis, int videoDurationMillis);

	void onAdPlayableChanged(boolean isAdPlayable);
}
