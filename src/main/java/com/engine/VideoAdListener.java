package com.engine;

/**
 * Hears whether a rewarded video was watched to the end.
 */
public interface VideoAdListener {
	/**
	 * finished is false when the video stopped before its end.
	 */
	void onVideoAdCompleted(boolean finished);
}
