package org.cocos2dx.lib;

import android.app.Activity;
import android.os.Bundle;
import android.widget.RelativeLayout;

/**
 * Stand-in for Cocos2d-x's activity (the engine is not rebuilt): it gives the game's activity the
 * layout that holds the GL view and the ad views, and a dialog hook.
 */
public class Cocos2dxActivity extends Activity {
	protected RelativeLayout relativelayout;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		relativelayout = new RelativeLayout(this);
		relativelayout.addView(new Cocos2dxGLSurfaceView(this), new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT));
		setContentView(relativelayout);
	}

	/**
	 * Does nothing here; Cocos2d-x shows an alert dialog.
	 */
	public void showDialog(String title, String message) {
	}
}
