/*
 * Wraps the shared VunglePub singleton as a VideoAdObj driven by AdMgr. The constructor
 * initialises the SDK with the user id and registers the listener. The listener's callbacks track
 * whether an ad is on screen and report view results and playability back to AdMgr. The index
 * comes from AdMgr's "[vungle_video]" config value when it is non-empty, otherwise from AdMgr's
 * video id counter. Only pause and resume are forwarded to the SDK.
 */
package com.engine;

import android.app.Activity;

import com.vungle.publisher.AdConfig;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

public class VungleVideo implements VideoAdObj {
	/**
	 * Static, so every instance shares one SDK object, and each new instance re-runs init and
	 * setEventListeners on it.
	 */
	static final VunglePub vunglePub = VunglePub.getInstance();
	AdMgr admgr = null;
	boolean isShow = false;
	int index = -1;
	
	Activity context;
	protected final String userid;
	
	public VungleVideo(String userid,AdMgr mgr,Activity context)
	{
		this.userid = userid;
		this.admgr = mgr;
		this.context = context;
		
		vunglePub.init(this.context, this.userid);
		vunglePub.setEventListeners(listener);
		// The field initializer has already set index to -1, so this branch runs on every
		// construction.
		if(this.index==-1)
		{
			String buff = this.admgr.GetCfgString("[vungle_video]", this.context);
			if(buff!=null&&buff.length()>0)
			{
				this.index = Integer.parseInt(buff);
			}
			else
			{
				this.index = this.admgr.GetVideoAdIdCounter();
			}
		}
	}
	public int GetIndex()
	{
		// The config is reread on each call, so a value set later replaces the counter-based
		// index. An absent or empty value keeps the current index, and a non-numeric one throws
		// NumberFormatException.
		String buff = this.admgr.GetCfgString("[vungle_video]", this.context);
		if(buff!=null&&buff.length()>0)
		{
			this.index = Integer.parseInt(buff);
		}
		return this.index;
	}
	public void OnStart(){
	}
	public void OnPause(){
		vunglePub.onPause();
	}
	public void OnResume(){
		vunglePub.onResume();
	}
	public void OnStop(){
	}
	public void OnDestroy(){
	}
	public void OnBackPress()
	{
	}

	private final EventListener listener = new EventListener() {

		@Override
		public void onAdEnd(boolean wasCallToActionClicked) {
			isShow = false;
		}

		@Override
		public void onAdStart() {
			isShow = true;
		}

		@Override
		public void onAdUnavailable(String reason) {
			
		}
		
		@Override
		public void onVideoView(boolean isCompletedView, int watchedMillis,int videoDurationMillis) {
			// Reports every view, finished or not; AdMgr receives the completion flag as given.
			admgr.onVideoAdCompleted(VungleVideo.this, isCompletedView);
		}
		@Override
		public void onAdPlayableChanged(boolean isAdPlayable) {
			// Only a change to playable is reported, along with the current index; becoming
			// unplayable sends nothing.
			if(isAdPlayable)
				admgr.onVideoAdFinish(VungleVideo.this, isAdPlayable, index);
		}
	};
	public void ShowVideo()
	{
		// Does nothing when no ad is playable.
		if(IsVideoReady())
		{
			final AdConfig overrideConfig = new AdConfig();

			overrideConfig.setIncentivized(true); 			// true indicates an incentivized ad

			overrideConfig.setSoundEnabled(true);			// enable sound for this ad
			vunglePub.playAd(overrideConfig);
					
			
		}

	}
	
	public boolean IsVideoShow()
	{
		return isShow;
	}

	@Override
	public boolean IsVideoReady() {
		return vunglePub.isAdPlayable();
	}

}
