/*
 * Activity that shows one downloaded ad as a full-screen image and closes when tapped. It reads
 * the config file named by the "remoteCfg" extra and parses the entry chosen by "adID" (default 1)
 * into AdConfig2. View events go to Google Analytics under screen names built from the entry's
 * appUrl. The image is loaded from the archive at "adPath", trying "ad.jpg" and then "gift.png". A
 * tap records the click through AdFileUtils, sends click events and finishes the activity.
 */
package com.garvivik;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

public class EngineAd extends Activity {
	
	private Tracker mTracker;
	private GoogleAnalytics analytics;
	String adPath;
	int adId;
	AdConfig2 adConfig;
	
	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		return super.onKeyDown(keyCode, event);
	}

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		analytics = GoogleAnalytics.getInstance(this);
		// mTracker is always null in a fresh instance, so each activity instance creates its own
		// tracker.
		if (mTracker == null) {
			mTracker = analytics.newTracker("UA-00000000-0");
		}

		super.onCreate(savedInstanceState);
		RelativeLayout layout = new RelativeLayout(this);
		setContentView(layout);

		Intent intent = getIntent();
		adPath = intent.getStringExtra("adPath");
		adId = intent.getIntExtra("adID", 1);
		String cfgPath = intent.getStringExtra("remoteCfg");
		String localConfig = null;
		try {
			File cf = new File(cfgPath);
			if(cf.exists())
			{
				FileInputStream fin = new FileInputStream(cf);
				// available() serves as the file size, and a single read fills the buffer.
				int length = fin.available();
				byte [] buffer = new byte[length];
				fin.read(buffer);
				localConfig = new String(buffer);
				fin.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
			// A read error ends setup early and leaves the empty layout on screen, the same as a
			// missing file.
			return ;
		}
		// When the file is missing there is no ad to show, and the layout stays empty.
		if (localConfig == null)
			return;
		adConfig = new AdConfig2(localConfig,adId);

		if(mTracker!=null)
		{
			// Each event is sent twice: once as appUrl plus the event name, and once with this
			// app's package appended, e.g. "x####ShowAdEvent_Notifi->com.example.app".
			mTracker.setScreenName(adConfig.appUrl+"####"+"ShowAdEvent_Notifi");
			mTracker.send(new HitBuilders.AppViewBuilder().build());
			mTracker.setScreenName(adConfig.appUrl+"####"+"ShowAdEvent_Notifi->"+ getApplicationInfo().packageName);
			mTracker.send(new HitBuilders.AppViewBuilder().build());
		}
		ImageView img = new ImageView(this);
		// If neither image loads, the ImageView stays empty but still fills the screen and still
		// reacts to taps.
		BitmapDrawable dw = AdFileUtils.loadZipImage(adPath, "ad.jpg");			
		if(dw!=null)
		{
			img.setImageDrawable(dw);
			dw = null;
		}
		else
		{
			dw = AdFileUtils.loadZipImage(adPath, "gift.png");
			if(dw!=null)
			{
				img.setImageDrawable(dw);
				dw = null;
			}
		}
		img.setOnClickListener(new View.OnClickListener() {

			@Override
			public final void onClick(final View view) {
				// The click is tagged with the source label "NOTIFICATION" before the analytics
				// events are sent.
				AdFileUtils.trackClick(EngineAd.this, adConfig.appUrl,adConfig.packet,"NOTIFICATION");
				if(mTracker!=null)
				{
					mTracker.setScreenName(adConfig.appUrl+"####"+"ClickAdEvent_Notifi");
					mTracker.send(new HitBuilders.AppViewBuilder().build());
					mTracker.setScreenName(adConfig.appUrl+"####"+"ClickAdEvent_Notifi->"+ getApplicationInfo().packageName);
					mTracker.send(new HitBuilders.AppViewBuilder().build());
				}
				EngineAd.this.finish();
			}
		});

		// The image fills the parent and is centred, and adjustViewBounds lets the view fit the
		// image's aspect ratio.
		RelativeLayout.LayoutParams lp =new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT,RelativeLayout.LayoutParams.MATCH_PARENT);
		    lp.addRule(RelativeLayout.CENTER_IN_PARENT, RelativeLayout.TRUE);
		    img.setAdjustViewBounds(true);
		    img.setId(1);
		layout.addView(img,lp);


	}
}
