/*
 * Draws the end-of-game popup: on a win, falling confetti followed by a panel that fades in; on a
 * loss, a panel that fades in straight away. Taps are passed to a listener once the animation has
 * had time to play. initScale must run first so the three confetti frame arrays exist. displayWon
 * or displayLost then picks the background, computes the fit scale and centring offsets, and
 * records the start time that doDraw and onTouchEvent measure from. All drawing happens under
 * canvas.scale(m_scale), so positions and offsets are in unscaled background pixels.
 */
package com.brarezo.myfirstdifferences;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.view.MotionEvent;
import android.view.animation.AnimationUtils;

public class EndgamePopup implements Screen {

	public interface PopupListener {
		public abstract void onButtonClicked();
	}
	
	private static final long CONFETTIS_ANIM_DURATION = 4000L;
	private static final long POPUP_ANIM_START = 2000L;
	private static final long POPUP_ANIM_DURATION = 800L;
	private static final int NUM_ITEMS = 90;
	private static final int NUM_ITEMS_1 = 30;
	private static final int NUM_ITEMS_2 = 30;
	private static final int NUM_ITEMS_3 = 30;
	private final ScreenSwitcher m_parent;
	/**
	 * A separate copy of the parent's paint, so the fade alpha set here does not change the paint
	 * the confetti is drawn with.
	 */
	private final Paint mPaint;
	private Bitmap[] m_model1;
	private Bitmap[] m_model2;
	private Bitmap[] m_model3;
	private Bitmap m_background;
	private Point[] m_positions;
	private float m_scale;
	private int m_deltaX;
	private int m_deltaY;
	private boolean m_won;
	private long mTransitionTime;
	private int m_frameIdx;
	private PopupListener mListener;

	public EndgamePopup(ScreenSwitcher p) {
		m_parent = p;
		mPaint = new Paint(m_parent.mPaint);
	}

	@Override
	public void initScale() {
		Resources res = m_parent.getResources();
		TypedArray model1, model2, model3;
		Class<R.array> res_class = R.array.class;
		// Array resource ids are looked up by field name through reflection on R.array. Any
		// failure is only printed, which leaves the frame arrays not yet assigned as null.
		try {
			model1 = res.obtainTypedArray(res_class.getField("confettis1")
					.getInt(null));
			model2 = res.obtainTypedArray(res_class.getField("confettis2")
					.getInt(null));
			model3 = res.obtainTypedArray(res_class.getField("confettis3")
					.getInt(null));
			// Each array item is decoded into one animation frame, in resource order.
			m_model1 = new Bitmap[model1.length()];
			for (int i = 0; i < m_model1.length; i++)
				m_model1[i] = BitmapFactory.decodeResource(
						res,
						model1.getResourceId(i, -1));
			m_model2 = new Bitmap[model2.length()];
			for (int i = 0; i < m_model2.length; i++)
				m_model2[i] = BitmapFactory.decodeResource(
						res,
						model2.getResourceId(i, -1));
			m_model3 = new Bitmap[model3.length()];
			for (int i = 0; i < m_model3.length; i++)
				m_model3[i] = BitmapFactory.decodeResource(
						res,
						model3.getResourceId(i, -1));
			model1.recycle();
			model2.recycle();
			model3.recycle();
		} catch (Throwable t) {
			t.printStackTrace();
		}
	}
	
	public void displayWon() {
		int cvWidth = m_parent.getActualWidth();
		int cvHeight = m_parent.getActualHeight();
		m_background = BitmapFactory.decodeResource(
				m_parent.getResources(),
				R.drawable.wonpop);
		m_background.prepareToDraw();
		m_scale = Math.min((float) cvWidth / m_background.getWidth(),
				(float) cvHeight / m_background.getHeight());
		// The offsets are in unscaled units so the background is centred after canvas.scale. For a
		// 1080x1920 canvas and a 540x800 bitmap, scale = min(2.0, 2.4) = 2, deltaX = 0 and deltaY
		// = (960 - 800) / 2 = 80.
		m_deltaX = Math.round((cvWidth / m_scale - m_background.getWidth())
				/ 2);
		m_deltaY = Math.round((cvHeight / m_scale - m_background.getHeight())
				/ 2);
		// Each confetti piece gets a random position inside the background rectangle, offset by
		// the centring deltas; doDraw splits the 90 pieces 30/30/30 across the three frame sets.
		m_positions = new Point[NUM_ITEMS];
		for (int i = 0; i < NUM_ITEMS; i++) {
			m_positions[i] = new Point((int) (Math.random()
					* m_background.getWidth()) + m_deltaX, (int) (Math.random()
					* m_background.getHeight()) + m_deltaY);
		}
		m_frameIdx = 0;
		m_won = true;
		// This start time drives both the confetti sweep and the delayed fade-in of the panel.
		mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
	}

	public void displayLost() {
		int cvWidth = m_parent.getActualWidth();
		int cvHeight = m_parent.getActualHeight();
		m_background = BitmapFactory.decodeResource(
				m_parent.getResources(),
				R.drawable.lostpop);
		m_background.prepareToDraw();
		m_scale = Math.min((float) cvWidth / m_background.getWidth(),
				(float) cvHeight / m_background.getHeight());
		m_deltaX = Math.round((cvWidth / m_scale - m_background.getWidth())
				/ 2);
		m_deltaY = Math.round((cvHeight / m_scale - m_background.getHeight())
				/ 2);
		// Positions and the frame index are left alone here because the lost branch of doDraw
		// draws no confetti.
		m_won = false;
		mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
	}

	@Override
	public void doDraw(Canvas canvas) {
		int sc = canvas.save();
		canvas.scale(m_scale, m_scale);
		float animationTime = AnimationUtils.currentAnimationTimeMillis()
				- mTransitionTime;
		if(m_won) {
			if (animationTime < CONFETTIS_ANIM_DURATION) {
				// amplitude runs from -1 to 1 over 4000 ms, so the pieces slide from one
				// background height above their positions to one below. At 1000 ms it is 0.25 * 2
				// - 1 = -0.5.
				float amplitude = animationTime
						/ CONFETTIS_ANIM_DURATION;
				amplitude = amplitude * 2 - 1;
				int sc2 = canvas.save();
				canvas.translate(0.0f, m_background.getHeight() * amplitude);
				int i = 0;
				for (; i < NUM_ITEMS_1; i++) {
					canvas.drawBitmap(m_model1[m_frameIdx],
							m_positions[i].x,
							m_positions[i].y,
							m_parent.mPaint);
				}
				for (; i < NUM_ITEMS_1 + NUM_ITEMS_2; i++) {
					canvas.drawBitmap(m_model2[m_frameIdx],
							m_positions[i].x,
							m_positions[i].y,
							m_parent.mPaint);
				}
				for (; i < NUM_ITEMS_1 + NUM_ITEMS_2 + NUM_ITEMS_3; i++) {
					canvas.drawBitmap(m_model3[m_frameIdx],
							m_positions[i].x,
							m_positions[i].y,
							m_parent.mPaint);
				}
				// The frame advances once per drawn frame, not per elapsed time. The same index
				// also reads m_model2 and m_model3, so those sets need at least as many frames as
				// m_model1.
				m_frameIdx = (m_frameIdx + 1) % m_model1.length;
				canvas.restoreToCount(sc2);
			}
			// The panel stays invisible for the first 2000 ms, then fades in over 800 ms; at 2400
			// ms, alpha = round(255 * 400 / 800) = 128.
			if (animationTime < POPUP_ANIM_START) {
				mPaint.setAlpha(0);
			} else {
				animationTime -= POPUP_ANIM_START;
				if (animationTime < POPUP_ANIM_DURATION) {
					float alpha = animationTime
							/ POPUP_ANIM_DURATION;
					mPaint.setAlpha(Math.round(255 * alpha));
				} else {
					mPaint.setAlpha(255);
				}
			}
			canvas.drawBitmap(m_background, m_deltaX, m_deltaY,
					mPaint);
		} else {
			// On a loss there is no delay, so the fade starts at once.
			if(animationTime < POPUP_ANIM_DURATION) {
				float alpha=animationTime/POPUP_ANIM_DURATION;
				mPaint.setAlpha(Math.round(255*alpha));
			} else {
				mPaint.setAlpha(255);
			}
			canvas.drawBitmap(m_background, m_deltaX, m_deltaY,
					mPaint);
		}
		canvas.restoreToCount(sc);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		boolean result = false;
		// Any touch event counts as the button, whatever its position or action, once 2000 ms have
		// passed since the popup was shown, whether the game was won or lost.
		if (AnimationUtils.currentAnimationTimeMillis() - mTransitionTime > POPUP_ANIM_START) {
			if (mListener != null)
				mListener.onButtonClicked();
			result = true;
		}
		return result;
	}

	public void setListener(PopupListener p) {
		mListener = p;
	}

	@Override
	public void release() {
		// The null checks let release run before initScale or a display call has assigned the
		// bitmaps.
		if (m_background != null) {
			m_background.recycle();
			m_background = null;
		}
		if (m_model1 != null) {
			for (int i = 0; i < m_model1.length; i++)
				m_model1[i].recycle();
			m_model1 = null;
		}
		if (m_model2 != null) {
			for (int i = 0; i < m_model2.length; i++)
				m_model2[i].recycle();
			m_model2 = null;
		}
		if (m_model3 != null) {
			for (int i = 0; i < m_model3.length; i++)
				m_model3[i].recycle();
			m_model3 = null;
		}
	}

}
