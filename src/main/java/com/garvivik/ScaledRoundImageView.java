/*
 * An ImageView that clips its drawing to a rounded rectangle covering the whole view, with corner
 * radii of 10 pixels times a scale no larger than 1.
 */
package com.garvivik;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Path;
import android.graphics.RectF;
import android.os.Build;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

final class ScaledRoundImageView extends ImageView {
	private float scale = 1.0f;
	
	public ScaledRoundImageView(Context context) {
		super(context);
	}
	
	/**
	 * Values above 1 are capped, so corners never exceed 10 pixels. Values of 1 or less, zero and
	 * negatives included, are kept unchanged.
	 */
	public void setScale(float s) {
		scale = s;
		if (scale > 1)
			scale = 1;
	}

	@SuppressLint({ "DrawAllocation", "InlinedApi" })
	protected void onDraw(Canvas canvas) {
		try {
			// On hardware-accelerated canvases the view moves to a software layer, so the path
			// clip below is applied in software.
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
				if (canvas.isHardwareAccelerated())
					setLayerType(View.LAYER_TYPE_SOFTWARE, null);
			}
			Path path = new Path();  
			int w = this.getWidth();  
			int h = this.getHeight();
			RectF recf = new RectF(0f, 0f, w, h);
			float radx = 10.0f;
			float rady = 10.0f;
			// For example, a scale of 0.5 gives corners of 5 by 5 pixels.
			radx *= scale;
			rady *= scale;
			path.addRoundRect(recf, radx, rady, Path.Direction.CW);  
			canvas.clipPath(path);
			super.onDraw(canvas);
		} catch (Exception e) {
			Log.e("ADHOST AD ERROR", "Error Draw");
		}
	}
}
