/*
 * Draws the title screen and reports taps on its start button to a listener. The screen is a
 * pre-rendered background plus a button that slides up while fading in, then pulses. initScale
 * must run before drawing or touch handling, since it builds the background bitmap, the scale and
 * the button position, and records the animation start time. Button drawing and hit-testing both
 * work in coordinates divided by m_scale. doDraw and release are both synchronized, so a draw and
 * a release never run at the same time.
 */
package com.brarezo.myfirstdifferences;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

/**
 * Class that draws the intro screen with its start button
 * 
 */
public class IntroScreen implements Screen {
	
	/**
	 * Duration of fade-in animation, in milliseconds
	 */
	private static final long INTRO_ANIM_DURATION = 800;
	
	/**
	 * Listener for start button clicked events
	 * 
	 */
	public interface ButtonClickedListener {
		/**
		 * Callback event for "start button clicked" event
		 */
		public abstract void onButtonClicked();
	}
	private final ScreenSwitcher mParent;
	/**
	 * This is the same Paint object as the parent's. mTransPaint is a separate copy whose alpha
	 * changes every frame.
	 */
	private final Paint mPaint;
	private Bitmap mStaticBackground;
	private Canvas mStaticBackgroundCanvas;
	private Bitmap mStart;
	private ButtonClickedListener mListener;
	private long m_initAnimTime;
	private float m_scale;
	private Point mStartCoords;
	private final Paint mTransPaint;
	
	public IntroScreen(ScreenSwitcher p) throws Exception {
		mParent = p;
		mPaint = mParent.mPaint;
		mTransPaint = new Paint(mPaint);
	}

	@Override
	public void initScale() {
		int deltaX, deltaY;
		int cvWidth = mParent.getActualWidth();
		int cvHeight = mParent.getActualHeight();
		// The intro image is rendered once into this canvas-sized bitmap, stretched to fill it, so
		// each frame only blits it.
		mStaticBackground = Bitmap.createBitmap(cvWidth, cvHeight,
				Bitmap.Config.RGB_565);
		mStaticBackgroundCanvas = new Canvas(mStaticBackground);
		Resources res = mParent.getResources();
		Bitmap introscreen = BitmapFactory.decodeResource(
				res,
				R.drawable.intro);
		// The fit scale is used only for the button, not for the stretched background.
		m_scale = Math.min((float) cvWidth / introscreen.getWidth(),
				(float) cvHeight / introscreen.getHeight());
		deltaX = Math.round((cvWidth / m_scale - introscreen.getWidth()) / 2);
		deltaY = Math.round((cvHeight / m_scale - introscreen.getHeight()) / 2);
		mStaticBackgroundCanvas.drawBitmap(
				introscreen,
				null,
				new Rect(0, 0, cvWidth, cvHeight),
				mPaint);
		mStart = BitmapFactory.decodeResource(
				res,
				R.drawable.start);
		// The button is centred horizontally over the intro image, with its centre at 6/7 of the
		// scaled height. With a 1920 px tall canvas and scale 2, that is 960 * 6 / 7 = 822, minus
		// half the button height.
		mStartCoords = new Point((introscreen.getWidth() - mStart.getWidth()) / 2
				+ deltaX, Math.round(cvHeight / m_scale) * 6 / 7
				- mStart.getHeight() / 2);
		introscreen.recycle();
		m_initAnimTime = AnimationUtils.currentAnimationTimeMillis();
	}

	@Override
	public synchronized void doDraw(Canvas canvas) {
		long animTime = AnimationUtils.currentAnimationTimeMillis()
				- m_initAnimTime;
		canvas.drawBitmap(mStaticBackground, 0.0f, 0.0f, mPaint);
		int sc = canvas.save();
		canvas.scale(m_scale, m_scale);
		if(animTime < INTRO_ANIM_DURATION) {
			// y shrinks from the full scaled screen height to 0, so the button rises from below
			// the screen while alpha goes from 0 to 255.
			int y = (int)((1.0f-(float)animTime/INTRO_ANIM_DURATION)*(mParent.getActualHeight()/m_scale));
			mTransPaint.setAlpha((int)((float)animTime/INTRO_ANIM_DURATION*255.0f));
			canvas.drawBitmap(mStart, mStartCoords.x, mStartCoords.y+y, mTransPaint);
		} else {
			// After the entry, alpha follows a triangle wave with a 1600 ms period. At 2000 ms,
			// 2000 % 1600 = 400 gives (int)(0.5 * 255) = 127 while rising; at 1200 ms, 400 ms past
			// the peak gives 127 while falling.
			animTime %= (INTRO_ANIM_DURATION*2);
			if(animTime > INTRO_ANIM_DURATION) {
				animTime -= INTRO_ANIM_DURATION;
				mTransPaint.setAlpha((int)((1.0f-(float)animTime/INTRO_ANIM_DURATION)*255.0f));
			} else {
				mTransPaint.setAlpha((int)((float)animTime/INTRO_ANIM_DURATION*255.0f));
			}
			canvas.drawBitmap(mStart, mStartCoords.x, mStartCoords.y, mTransPaint);
		}
		canvas.restoreToCount(sc);
	}
	
	@Override
	public boolean onTouchEvent(MotionEvent event) {
		int eventaction = event.getAction();
		// Touch coordinates are divided by the scale to match mStartCoords.
		int x = Math.round(event.getX() / m_scale);
		int y = Math.round(event.getY() / m_scale);
		boolean result = false;
		switch (eventaction) {
		case MotionEvent.ACTION_DOWN:
			// Taps during the 800 ms entry animation are ignored.
			if(AnimationUtils.currentAnimationTimeMillis()-m_initAnimTime<=INTRO_ANIM_DURATION)
				break;
			// The bounds are strict, so a tap on the button's edge pixels does not count.
			if(x > mStartCoords.x && y > mStartCoords.y &&
					x < (mStart.getWidth() + mStartCoords.x) &&
					y < (mStart.getHeight() + mStartCoords.y)) {
				result = true;
				if(mListener!=null)
					mListener.onButtonClicked();
			}
			break;
		}
		return result;
	}
	
	public void setListener(ButtonClickedListener l) {
		mListener = l;
	}

	@Override
	public synchronized void release() {
		if(mStaticBackground!=null) {
			mStaticBackground.recycle();
			mStaticBackground=null;
		}
		if(mStart!=null) {
			mStart.recycle();
			mStart=null;
		}
	}

}
