package com.brarezo.myfirstdifferences;

import android.graphics.Canvas;
import android.view.MotionEvent;

/**
 * One screen of the game, drawn and touched through ScreenSwitcher
 */
public interface Screen {
	/**
	 * Loads and scales the screen's bitmaps once the surface size is known
	 */
	public abstract void initScale();

	public abstract void doDraw(Canvas canvas);

	public abstract boolean onTouchEvent(MotionEvent event);

	public abstract void release();
}
