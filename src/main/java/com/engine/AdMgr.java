/*
 * Coordinates banner, full-screen and video ad providers for one activity. Providers are
 * registered with the Add methods and report each load result back through the on...Finish
 * callbacks, which fill the loaded pools that showAd, showFullAd and showVideoAd choose from.
 * Lifecycle calls from the activity are forwarded to the registered providers. A small
 * comma-separated file in app-private storage keeps the full-screen rotation position, its reset
 * timestamp and the daily video allowance across runs; Init reads it, and pause, stop and destroy
 * write it. Init must run first, since it sets the activity, the trackers and the banner refresh
 * timer.
 */
package com.engine;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class AdMgr 
{
	Activity context;
	RelativeLayout layout;
	View mGLView;
	private GoogleAnalytics mGaInstance;
	private Tracker mGaTracker1;
	private Tracker mGaTracker2;
	
	/**
	 * Unix seconds at which the full-screen rotation was last reset; together with
	 * fullad_reflashsec it decides when fullAdShowIndex goes back to -1.
	 */
	long lastReflashTime = 0;
	/**
	 * Key in validFullAd of the full-screen ad shown last; -1 means the next advance starts from
	 * the lowest key.
	 */
	int fullAdShowIndex = -1;
	/**
	 * Unix seconds of the last video shown, and (next field) how many more videos are allowed on
	 * that day.
	 */
	long lastVideoTime = 0;
	int lastVideoLeft = 10;
	
	/**
	 * 172800 seconds is two days; -1 turns the rotation reset off.
	 */
	public int fullad_reflashsec = 172800;
	public int fullad_intervalsec = 300;
	public int primatead_intervalsec = 300;
	public int videotimes_daylimit = 10;
	
	boolean showFullAd = false;
	boolean showBannAd = false;
	boolean topBarAd = false;
	
	/**
	 * The l-lists hold every registered provider, for lifecycle forwarding; the valid pools hold
	 * only those that reported a successful load.
	 */
	ArrayList<FullAdObj> lFullAd = new ArrayList<FullAdObj>();
	ArrayList<BannerAdObj> lBannerAd = new ArrayList<BannerAdObj>();
	/**
	 * Keyed by the provider's index, so each key holds at most one full-screen ad.
	 */
	HashMap<Integer, FullAdObj> validFullAd = new HashMap<Integer, FullAdObj>();
	ArrayList<BannerAdObj> validBannerAd = new ArrayList<BannerAdObj>();
	ArrayList<VideoAdObj> lVideoAd = new ArrayList<VideoAdObj>();
	
	public int fullAdShowTimes = 0;
	/**
	 * Sum of the weights of all banners in validBannerAd, used by showAd for weighted picking.
	 */
	public int randomBarSeed = 0;
	/**
	 * Indexes handed out to providers that have no configured index start at 25.
	 */
	int fullAdIdCounter = 25;
	int videoAdIdCounter = 25; 
	
	/**
	 * Cached text of the remote config file, loaded on the first GetCfgString call that finds the
	 * file.
	 */
	String localCfg = null;
	
	int nextLoadFullAd = 0;
	int nextLoadVideoAd = 0;
	
	// video function
	VideoAdListener videoAdListener = null; 
	VideoAdObj lastVideoAd = null;
	
    private Tracker mGaTrackerAd = null;
    
    private Timer BannerTimer = new Timer();
        
    private final int HANDLER_REFRESH_BANNER = 1;
    private Handler handler = null;
    
    private final String localDataFile = "wd1_admgr.cfg";
    /**
     * Reads the four fields in the order SaveLocalData writes them; missing trailing fields keep
     * their current values. Any failure, such as the file not existing on the first run or a field
     * that does not parse, leaves the rest unchanged.
     */
    protected void LoadLocalData()
    {
    	try
    	{
    		FileInputStream fin = context.openFileInput(localDataFile);
            int length = fin.available();
            byte [] buffer = new byte[length];
            fin.read(buffer);
            String strTime = new String(buffer);
            fin.close();
            
            String[] fields = strTime.split(",");
            if (fields.length > 0)
            	lastReflashTime = Long.parseLong(fields[0]);
            if (fields.length > 1)
            	fullAdShowIndex = Integer.parseInt(fields[1]);
            if (fields.length > 2)
            	lastVideoTime = Long.parseLong(fields[2]);
            if (fields.length > 3)
            	lastVideoLeft = Integer.parseInt(fields[3]);
    	}
    	catch (Exception e)
    	{    		
    	}
    }
    
    /**
     * Writes "lastReflashTime,fullAdShowIndex,lastVideoTime,lastVideoLeft", e.g. "1000,3,900,7";
     * errors are ignored.
     */
    protected void SaveLocalData()
    {
    	try
    	{
    		FileOutputStream fout = context.openFileOutput(localDataFile, Context.MODE_PRIVATE);
            String strTime = lastReflashTime + "," + fullAdShowIndex + "," + lastVideoTime + "," + lastVideoLeft;
            fout.write(strTime.getBytes());
            fout.close();
    	}
    	catch (Exception e)
    	{
    	}
    }
    
    /**
     * Loads the saved state before anything else, so the reset check at the end compares against
     * the persisted timestamp.
     */
    @SuppressLint("HandlerLeak")
	public void Init(Activity act, RelativeLayout rl, View view, String GAID, VideoAdListener vl)
    {
    	context = act;
    	LoadLocalData();
    	
		layout = rl;
		mGLView = view;
		videoAdListener = vl;
		mGaInstance = GoogleAnalytics.getInstance(context);
		mGaTracker1 = mGaInstance.newTracker("UA-XXXXXXXX-1");		
		if (null != GAID && GAID.length() > 0)
			mGaTracker2 = mGaInstance.newTracker(GAID);
		mGaTrackerAd = mGaInstance.newTracker("UA-XXXXXXXX-2");
		
		
        // The handler is bound to the thread calling Init, so the refresh posted from the timer
        // thread runs showAd on that thread.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) 
            {
            	switch(msg.what) 
            	{
	            	case HANDLER_REFRESH_BANNER:
	            		// showBannAd is checked again because hideAd may have cleared it after the
	            		// timer posted the message.
	            		if (showBannAd)
	            			showAd(); // just refresh if show
	            		break;
            	}
            }
        };

        // Runs after 10 ms and then every 45 seconds, and only posts a refresh while a banner is
        // showing.
        BannerTimer.schedule(new TimerTask() 
        {
            @Override
            public void run() 
            {
            	if (showBannAd)
            	{
	                Message msg = new Message();
	                msg.what = HANDLER_REFRESH_BANNER;
	                handler.sendMessage(msg);
            	}
            }
        }, 10, 45000);

        // 2 days reflash
        long now = System.currentTimeMillis() / 1000;
        // Example: lastReflashTime 1000 and now 173801 exceeds 1000 + 172800, so the rotation
        // starts over and the timestamp moves to now.
        if (fullad_reflashsec != -1 && now > (lastReflashTime + fullad_reflashsec))
        {
        	fullAdShowIndex = -1;
        	lastReflashTime = now;
        }
    }
    
    /**
     * Sends a home-screen view hit to the fixed tracker and, when a GAID was given, to the second
     * tracker, then forwards the start.
     */
    public void OnStart()
    {
        mGaTracker1.setScreenName(context.getPackageName() + ".HomeScreen");
        mGaTracker1.send(new HitBuilders.AppViewBuilder().build());
    
    	if (mGaTracker2 != null)
    	{
    		mGaTracker2.setScreenName(context.getPackageName() + ".HomeScreen");
    		mGaTracker2.send(new HitBuilders.AppViewBuilder().build());
    	}
    	
    	for (int i = 0; i < lFullAd.size(); ++i)
    	{
    		lFullAd.get(i).OnStart();
    	}
    	
    	for (int i = 0; i < lVideoAd.size(); ++i)
    	{
    		lVideoAd.get(i).OnStart();
    	}
    }
    
    public void OnPause()
    {
    	for (int i = 0; i < lBannerAd.size(); ++i)
    	{
    		lBannerAd.get(i).OnPause();
    	}
    	
    	for (int i = 0; i < lFullAd.size(); ++i)
    	{
    		lFullAd.get(i).OnPause();
    	}
    	
    	for (int i = 0; i < lVideoAd.size(); ++i)
    	{
    		lVideoAd.get(i).OnPause();
    	}
    	
    	// 保存fullad index
    	SaveLocalData();
    }
    
    public void OnResume()
    {
		for (int i = 0; i < lBannerAd.size(); ++i)
    	{
    		lBannerAd.get(i).OnResume();
    	}
    	
    	for (int i = 0; i < lFullAd.size(); ++i)
    	{
    		lFullAd.get(i).OnResume();
    	}
    	
    	for (int i = 0; i < lVideoAd.size(); ++i)
    	{
    		lVideoAd.get(i).OnResume();
    	}
    }
    
    public void SendGoogleAnly(String screenname)
    {
    	if (mGaTracker2 != null)
    	{
    		mGaTracker2.setScreenName(screenname);
    		mGaTracker2.send(new HitBuilders.AppViewBuilder().build());
    	}
    }
    
    /**
     * Banner providers get no stop call; only full-screen and video providers are forwarded.
     */
    public void OnStop()
    {    	
    	for (int i = 0; i < lFullAd.size(); ++i)
    	{
    		lFullAd.get(i).OnStop();
    	}
    	
    	for (int i = 0; i < lVideoAd.size(); ++i)
    	{
    		lVideoAd.get(i).OnStop();
    	}
    	
    	SaveLocalData();
    }
    
    public void OnDestroy()
    {
    	for (int i = 0; i < lFullAd.size(); ++i)
    	{
    		lFullAd.get(i).OnDestroy();
    	}
    	
    	for (int i = 0; i < lVideoAd.size(); ++i)
    	{
    		lVideoAd.get(i).OnDestroy();
    	}
    	
    	SaveLocalData();
    }
    
    public void OnBack()
    {
    	for (int i = 0; i < lFullAd.size(); ++i)
    	{
    		lFullAd.get(i).OnBackPress();
    	}
    	
    	for (int i = 0; i < lVideoAd.size(); ++i)
    	{
    		lVideoAd.get(i).OnBackPress();
    	}
    }
    
    /**
     * Applies the same rotation reset as Init, but not while the current full-screen ad is on
     * screen, so its key is not changed under it.
     */
    public void OnHome()
    {
    	for (int i = 0; i < lFullAd.size(); ++i)
    		lFullAd.get(i).OnHome();
    	
    	// if full ad shown, skip reflash
        if (null != validFullAd && validFullAd.containsKey(fullAdShowIndex))
        {
            FullAdObj tmp = validFullAd.get(fullAdShowIndex);
            if (tmp != null && tmp.IsShow())
            	return;
        }
    	
    	// 2 days reflash
    	long now = System.currentTimeMillis() / 1000;
        if (fullad_reflashsec != -1 && now > (lastReflashTime + fullad_reflashsec))
        {
        	fullAdShowIndex = -1;
        	lastReflashTime = now;
        }
    }
    
    public void AddFullAd(FullAdObj fa)
    {
    	lFullAd.add(fa);
    }
    
    /**
     * The position only affects the order of lifecycle forwarding, not which ad is shown.
     */
    public void AddFullAd(FullAdObj fa, int index)
    {
    	lFullAd.add(index, fa);
    }
    
    public void AddBannerAd(BannerAdObj ba)
    {
    	lBannerAd.add(ba);
    }
    
    /**
     * Keeps lVideoAd sorted by ascending GetIndex; a new ad goes before the first larger index, so
     * equal indexes keep their add order. Example: indexes 1,5 plus 3 gives 1,3,5.
     */
    public void AddVideoAd(VideoAdObj va)
    {
    	int index = va.GetIndex();
    	if (index == -1) // do nothing if no index specified
    		return;
    	
    	boolean insert = false;
    	for (int i = 0; i < lVideoAd.size(); ++i)
    	{
    		VideoAdObj tmp = lVideoAd.get(i);
    		if (tmp.GetIndex() > index)
    		{
    			insert = true;
    			lVideoAd.add(i, va);
    			break;
    		}
    	}
    	
    	if (!insert)
    		lVideoAd.add(va);
    }
    
    /**
     * Reports an ad display to the ad tracker under the given screen name.
     */
    public void SendAnalytics(String msg)
    {
    	if (mGaTrackerAd != null)
    	{
    		mGaTrackerAd.setScreenName(msg);
    		mGaTrackerAd.send(new HitBuilders.AppViewBuilder().build());
    	}
    }
    
    /**
     * Only banners are started here; the full-screen providers in this document start loading in
     * their constructors.
     */
    public void startAd()
    {
    	for (int i = 0; i < lBannerAd.size(); ++i)
    	{
    		BannerAdObj tmp = lBannerAd.get(i);
    		tmp.LoadAd(context, layout, mGLView);   		
    	}
    }
    
    /**
     * Acts only when the requested state differs from showFullAd. Showing advances the rotation
     * and calls Show(true) on that key; hiding calls Show(false) on the current key. The flag is
     * set back to false after Show, because the provider tracks its own visibility.
     */
    public void showFullAd(boolean bShow)
    {
		if (showFullAd != bShow)
    	{
            // 切换时，如果已经显示，返回
            if (bShow && null != validFullAd && validFullAd.containsKey(fullAdShowIndex))
            {
                FullAdObj tmp = validFullAd.get(fullAdShowIndex);
                if (tmp != null && tmp.IsShow())
                	return;
            }
            
            showFullAd = bShow;

    		
    		if (showFullAd)
    		{
    			// switch next
    			if (validFullAd.size() > 0)
    			{
    				// Advances to the next key present in validFullAd. After passing the highest
    				// key it wraps to -1 and keeps searching from the lowest.
    				int maxIndex = Collections.max(validFullAd.keySet());
    				// Example: keys {2,5} and index 2 steps through 3 and 4 to 5; the next call
    				// goes 6, wraps to -1, then 0, 1, 2. The loop ends because the map is not
    				// empty.
    				do
	    			{
    					++fullAdShowIndex;
	    				if (fullAdShowIndex > maxIndex)
	    					fullAdShowIndex = -1;
	    			} while (!validFullAd.containsKey(fullAdShowIndex)); 
    			}
    			else
    			{
    				// Nothing is loaded; the flag stays false so a later call can try again.
    				showFullAd = false; // cannot show now
    			}
    		}
    		
            if (null != validFullAd && validFullAd.containsKey(fullAdShowIndex))
            {
                FullAdObj tmp = validFullAd.get(fullAdShowIndex);
                if (tmp != null)
                {
                    tmp.Show(bShow);
                    showFullAd = false; // tmp.Show will set bShow;
                }
            }
    	}

    }

	/**
	 * Returns the text after the first occurrence of the tag up to the first \r or \n, or to the
	 * end of the text, e.g. "[applovin]7\r\n" gives "7". Returns null when the tag or the file is
	 * absent; a missing file is looked for again on each call.
	 */
	public String GetCfgString(String index, Activity context) 
	{
		// read from file
		String result = null;
		
		if (localCfg == null)
		{
	        String strCfgRemote = context.getApplicationInfo().dataDir + "/ads_cache/remote";
			try
			{
				File fremote = new File(strCfgRemote);
				if (fremote.exists())
				{
			        FileInputStream fin = new FileInputStream(fremote);
			        int length = fin.available();
			        byte [] buffer = new byte[length];
			        fin.read(buffer);
			        localCfg = new String(buffer);
			        fin.close();
				}
			}
			catch (IOException e)
			{
			}
		}
		
        if (null != localCfg && localCfg.length() != 0)
        {
            int pos = localCfg.indexOf(index);
            if (-1 != pos)
            {
                // The two positions can only be equal when both are -1, which the first branch
                // covers, so the earlier line end is taken.
                int posEnd1 = localCfg.indexOf('\r', pos);
                int posEnd2 = localCfg.indexOf('\n', pos);
                int posEnd = -1;
                if (-1 == posEnd1)
                {
                	posEnd = posEnd2;
                }
                else if (-1 == posEnd2)
                {
                	posEnd = posEnd1;
                }
                else if (posEnd1 > posEnd2)
                {
                	posEnd = posEnd2;
                }
                else if (posEnd1 < posEnd2)
                {
                	posEnd = posEnd1;
                }
                
                if (-1 == posEnd)
                	posEnd = localCfg.length();
                	
                result = localCfg.substring(pos + index.length(), posEnd);
            }
        }

		return result;
	}
	
	/**
	 * Picks one loaded banner at random in proportion to its weight. Example: weights 3 and 5,
	 * total 8, and randSeed 4: 3 is not above 4, leaving 1; 5 is above 1, so the second banner
	 * shows.
	 */
	public void showAd()
	{
		// Hiding first ensures at most one banner is visible after a refresh.
		hideAd(); // 先隐藏再显示
		if (randomBarSeed <= 0 && validBannerAd.size() <= 0)
			return;
		
		// Set before picking so the timer keeps refreshing banners.
		showBannAd = true;

        int randSeed = (int) (Math.random() * randomBarSeed);
        for (int i = 0; i < validBannerAd.size(); ++i)
        {
            BannerAdObj b = validBannerAd.get(i);
            int seed = b.GetRandSeed();
            if (seed > randSeed)
            {
            	b.Show(true);
            	return;
            }

            randSeed -= seed;
        }

	}
	
	public void hideAd()
	{
		showBannAd = false;
		for (int i = 0; i < validBannerAd.size(); ++i)
		{
            BannerAdObj tmp = validBannerAd.get(i);
			tmp.Show(false);
		}
	}

	/**
	 * Days are counted by integer division of Unix seconds by 86400, so the allowance refills when
	 * the day number changes: lastVideoTime 86399 (day 0) and now 86400 (day 1) refill even one
	 * second apart. This method changes lastVideoLeft as a side effect.
	 */
	public boolean isVideoAdReady()
	{
		long curTime = (System.currentTimeMillis() / 1000);
		if (curTime / 86400 - lastVideoTime / 86400 >= 1) // 超过1天，重置
			lastVideoLeft = videotimes_daylimit;
		
		if (lastVideoLeft <= 0)
			return false;
		
		for (int i = 0; i < lVideoAd.size(); ++i)
		{
			VideoAdObj ad = lVideoAd.get(i);
			if (ad.IsVideoReady())
				return true;
		}
		
		return false;
	}
	
	/**
	 * Does nothing while any video is on screen. Among ready ads it takes the highest index other
	 * than the one shown last; the last one is chosen only when it comes first in the list, e.g.
	 * ready indexes 1,3,5 with 5 shown last gives 3. The daily allowance is checked only in
	 * isVideoAdReady; here it is just decremented.
	 */
	public void showVideoAd()
	{
		for (int i = 0; i < lVideoAd.size(); ++i)
		{
			VideoAdObj ad = lVideoAd.get(i);
			if (ad.IsVideoShow())
				return;
		}
		
		// 找一个可用的广告来show，尽量避开上一次的
		VideoAdObj bestAd = null;
		for (int i = 0; i < lVideoAd.size(); ++i)
		{
			VideoAdObj ad = lVideoAd.get(i);
			if (!ad.IsVideoReady())
				continue;
			
			if (bestAd == null)
				bestAd = ad;
			else if (ad == lastVideoAd)
				continue;
			else if (bestAd.GetIndex() < ad.GetIndex())
				bestAd = ad;
		}
		
		lastVideoAd = bestAd;
		
		if (lastVideoAd == null)
			return;
		
		lastVideoAd.ShowVideo();
		long curTime = (System.currentTimeMillis() / 1000);
		// The refill must happen before the decrement so the first video of a new day counts
		// against the new allowance.
		if (curTime / 86400 - lastVideoTime / 86400 >= 1) // 超过1天，重置
			lastVideoLeft = videotimes_daylimit;		
		lastVideoTime = curTime;
		
		--lastVideoLeft;
	}

	public int getFullAdIntervalSec() 
	{
		return fullad_intervalsec;
	}
	
	public int getPrimateadAdIntervalSec()
	{
		return primatead_intervalsec;
	}

	/**
	 * A successful load with index 0 or above joins the pool, and the first ad stored under a key
	 * keeps it; a negative index is hidden at once. A failure removes the first key that maps to
	 * this ad.
	 */
	public void onFullAdFinish(FullAdObj ad, 
			boolean successed, int index) 
	{
		if (successed)
        {
			if (index >= 0)
			{
		        if (!validFullAd.containsKey(index))
		        	validFullAd.put(index, ad);
			}
			else
			{
				// 一开始就加载全屏，不显示到主界面
                ad.Show(false);
			}
        }
        else
        {
            if (validFullAd.containsValue(ad))
            {
                for (int key : validFullAd.keySet())
                {
                    if (validFullAd.get(key) == ad)
                    {
                        validFullAd.remove(key);
                        // Returning right after the removal stops the loop over keySet before it
                        // advances on a modified map.
                        return;
                    }
                }
            }
        }
		
	}
	
	public void onVideoAdFinish(VideoAdObj ad,
			boolean successed, int index)
	{		
	}

	/**
	 * Removes this ad from the pool the same way a failed load does.
	 */
	public void ClearCurFullAd(FullAdObj ad) 
	{
		if (validFullAd.containsValue(ad))
		{
            for (int key : validFullAd.keySet())
            {
                if (validFullAd.get(key) == ad)
                {
                    validFullAd.remove(key);
                    return;
                }
            }
		}
	}
	
	/**
	 * Returns the current value and then increments it: 25 first, then 26.
	 */
	public int GetFullAdIdCounter() 
	{
		int result = fullAdIdCounter;
		++fullAdIdCounter;
		return result;
	}

	public int GetVideoAdIdCounter() 
	{
		int result = videoAdIdCounter;
		++videoAdIdCounter;
		return result;
	}
	
	/**
	 * Applies the position to loaded banners; banners that load later take topBarAd in
	 * onBannerAdFinish.
	 */
	public void topAd()
    {
        topBarAd = true;
        for (int i = 0; i < validBannerAd.size(); ++i)
        {
            BannerAdObj tmp = validBannerAd.get(i);
            tmp.TopAd(topBarAd);
        }
    }
    
    public void bottomAd()
    {
        topBarAd = false;
        for (int i = 0; i < validBannerAd.size(); ++i)
        {
            BannerAdObj tmp = validBannerAd.get(i);
            tmp.TopAd(topBarAd);
        }
    }

	/**
	 * A newly loaded banner is placed at the current position, hidden, and its weight is added
	 * once; repeated reports for the same banner are ignored, so the total is not counted twice.
	 * Failures change nothing.
	 */
	public void onBannerAdFinish(BannerAdObj ad, boolean successed, int randomSeed) 
	{
		if (successed)
        {
			if (!validBannerAd.contains(ad))
			{
				ad.TopAd(topBarAd);
				ad.Show(false);
	            validBannerAd.add(ad);
	            randomBarSeed += randomSeed;
			}
		}
	}
	
	/**
	 * Passes only the finished flag on to the listener.
	 */
	public void onVideoAdCompleted(VideoAdObj ad, boolean finished)
	{
		if (videoAdListener != null)
		{
			videoAdListener.onVideoAdCompleted(finished);
		}
	}
}
