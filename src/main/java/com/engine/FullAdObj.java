package com.engine;

/**
 * Common shape of one full-screen ad provider, driven by the activity lifecycle and its ad manager.
 */
public interface FullAdObj {
	/**
	 * While this is true, the manager does not move on to the next ad.
	 */
	boolean IsShow();
	void Show(boolean bShow);
	void OnStart();
	void OnPause();
	void OnResume();
	void OnStop();
	void OnDestroy();
	void OnBackPress();
	void OnHome();
}
