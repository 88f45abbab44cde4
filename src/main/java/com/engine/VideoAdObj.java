/*
 * Contract for video ad wrappers: lifecycle forwarding, readiness, display and an index.
 */
package com.engine;

public interface VideoAdObj {
	boolean IsVideoShow();
	boolean IsVideoReady();
	void OnStart();
	void OnPause();
	void OnResume();
	void OnStop();
	void OnDestroy();
	void OnBackPress();
	void ShowVideo();
	int GetIndex();
}
