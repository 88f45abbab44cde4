package org.cocos2dx.lib;

import android.content.Context;
import android.view.View;

/**
 * Stand-in for Cocos2d-x's GL surface (no renderer here): a plain view where the game would draw.
 */
public class Cocos2dxGLSurfaceView extends View {
	public Cocos2dxGLSurfaceView(Context context) {
		super(context);
	}
}
