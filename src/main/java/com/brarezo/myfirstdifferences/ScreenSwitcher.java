/*
 * Hosts an array of Screen objects on a SurfaceView, drawing the current one from a background
 * render thread and animating switches between them with two sliding overlay images.
 * surfaceChanged stops any previous render thread and starts a new one, which first runs initScale
 * to size the screens and transition bitmaps and then loops drawing frames. switchScreen only sets
 * flags that the render thread acts on, so the index change happens inside doDraw partway through
 * the animation. mScreens must be assigned before the surface is changed, since initScale and
 * drawing index into it.
 */
package com.brarezo.myfirstdifferences;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.animation.AnimationUtils;

/**
 * Width and height are stored landscape-style: mWidth is always the larger side and mHeight the
 * smaller.
 */
public class ScreenSwitcher extends SurfaceView implements SurfaceHolder.Callback {
	private SurfaceThread mThread;
	private final SurfaceHolder mHolder;
	private int mWidth;
	private int mHeight;
	private int mCurrentScreen;
	/**
	 * Index of the screen being switched to, or -1 once the switch has been applied.
	 */
	private int mTransitionToScreen = -1;
	private long mTransitionTime;
	private boolean mIsAnimating;
	protected final Paint mPaint = new Paint(Paint.FILTER_BITMAP_FLAG);
	private boolean mHasBeenInitialized;
	/**
	 * Set by switchScreen so the next animated frame snapshots both screens and records the start
	 * time.
	 */
	private boolean mInitialize = false;

	public static final boolean MORE_GAMES = true;

	private static final long TRANSITION_ANIM_DURATION = 1000;

	private Canvas mTransitionBeforeCanvas;
	private Bitmap mTransitionBefore;
	private Canvas mTransitionAfterCanvas;
	private Bitmap mTransitionAfter;

	private Bitmap mTransitionImageLeft = BitmapFactory.decodeResource(getResources(), R.drawable.left_trans);
	private Bitmap mTransitionImageRight = BitmapFactory.decodeResource(getResources(), R.drawable.right_trans);
	private final RectF mTransitionBounds;

	public Screen[] mScreens;

	public ScreenSwitcher(Context context) throws Exception {
		this(context, null);
	}

	public ScreenSwitcher(Context context, AttributeSet attrs)  throws Exception {
		this(context, attrs, 0);
	}

	public ScreenSwitcher(Context context, AttributeSet attrs, int defStyle) throws Exception {
		super(context, attrs, defStyle);
		mHolder = getHolder();
		mHolder.addCallback(this);

		mTransitionBounds = new RectF();
	}

	public int getActualWidth() {
		return mWidth;
	}

	public int getActualHeight() {
		return mHeight;
	}
	
	/**
	 * Runs once on the render thread until surfaceChanged clears mHasBeenInitialized after a size
	 * change.
	 */
	private void initScale() {
		if (!mHasBeenInitialized) {
			mWidth = Math.max(getWidth(), getHeight());
			mHeight = Math.min(getWidth(), getHeight());
		
			for (int i = 0; i < mScreens.length; ++i) {
				mScreens[i].initScale();
			}

			// The transition image is fitted to the screen height,
			// keeping its aspect ratio

			// Determine whether to scale the image or not
			final int originalWidth = mTransitionImageLeft.getWidth();
			final int originalHeight = mTransitionImageLeft.getHeight();
			// For example, a 480-pixel-high surface and an 800-pixel-high image give ratio 0.6, so
			// the bounds become originalWidth * 0.6 wide and 480 high.
			final float ratio = mHeight / ((float) originalHeight);
			mTransitionBounds.set(0.0f, 0.0f, originalWidth * ratio, mHeight);

			// Images are only scaled down ahead of time; when ratio is 1 or more the bitmap keeps
			// its size and drawBitmap stretches it into mTransitionBounds. The old bitmap is
			// recycled only when createScaledBitmap returned a new one.
			if (ratio < 1.0f) {
				final Bitmap tmp = mTransitionImageLeft;
				mTransitionImageLeft = Bitmap.createScaledBitmap(mTransitionImageLeft,
						(int) mTransitionBounds.right, mHeight, true);
				if (mTransitionImageLeft != tmp) tmp.recycle();				
			}
			mTransitionImageLeft.prepareToDraw();
			// The right image reuses the bounds computed from the left image, so both overlays get
			// the same width.
			if (ratio < 1.0f) {
				final Bitmap tmp = mTransitionImageRight;
				mTransitionImageRight = Bitmap.createScaledBitmap(mTransitionImageRight,
						(int) mTransitionBounds.right, mHeight, true);
				if (mTransitionImageRight != tmp) tmp.recycle();				
			}
			mTransitionImageRight.prepareToDraw();

			// Offscreen snapshots of the outgoing and incoming screens, drawn once per switch
			// instead of redrawing both screens every frame.
			mTransitionBefore = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			mTransitionBeforeCanvas = new Canvas(mTransitionBefore);
			mTransitionAfter = Bitmap.createBitmap(mWidth, mHeight, Bitmap.Config.RGB_565);
			mTransitionAfterCanvas = new Canvas(mTransitionAfter);

			mHasBeenInitialized = true;
		}
	}

	public Screen getCurrentScreen() {
		return mScreens[mCurrentScreen];
	}

	public void switchScreen(int screenIdx) {
		mTransitionToScreen = screenIdx;
		mInitialize = true;
		mIsAnimating = true;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		// Touches are dropped during a transition and before initScale has run, so screens never
		// see input mid-animation or before they are scaled.
		if (!mIsAnimating && mHasBeenInitialized)
			return mScreens[mCurrentScreen].onTouchEvent(event);
		else
			return false;
	}

	public boolean isAnimating() {
		return mIsAnimating;
	}

	public void release() {
		surfaceDestroyed(null);
		for (int i = 0; i < mScreens.length; ++i) {
			mScreens[i].release();
		}
		// The bitmaps are recycled after surfaceDestroyed has joined the render thread, so no
		// frame can still be drawing them.
		mTransitionImageLeft.recycle();
		mTransitionImageRight.recycle();
		SoundManager.stopMusic();
		mTransitionAfter.recycle();
		mTransitionBefore.recycle();
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(getClass().getName(), "surface changed");

		if (mThread != null) {
			mThread.setRunning(false);
			boolean retry = true;
			// join is retried until it completes without interruption, so the old thread has fully
			// exited before a new one draws on the same holder.
			while (retry) {
				try {
					mThread.join();
					retry = false;
				}
				catch (InterruptedException e) {}
			}
		}

		mThread = new SurfaceThread();
		mThread.setRunning(true);

		final int smallSide = Math.min(width, height);
		final int bigSide = Math.max(width, height);
		// When the size has changed, resetting the size and flag before start() makes the new
		// thread's initScale recompute everything. This happens only while on screen 0.
		if (((mWidth != bigSide) || (mHeight != smallSide)) && mCurrentScreen == 0) {
			mWidth = bigSide;
			mHeight = smallSide;
			mHasBeenInitialized = false;
		}
		mThread.start();
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		// mHasBeenInitialized is still false on first creation because initScale only runs after
		// surfaceChanged starts the thread, so the intro music plays then.
		if (!mHasBeenInitialized) {
			SoundManager.playMusic(getContext(), R.raw.intro);
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		// we have to tell thread to shut down & wait for it to finish, or else
		// it might touch the Surface after we return and explode
		mThread.setRunning(false);
		boolean retry = true;
		while (retry) {
			try {
				mThread.join();
				retry = false;
			}
			catch (InterruptedException e) {}
		}
	}

	private class SurfaceThread extends Thread {
		private volatile boolean mRun = false;


		public void setRunning(boolean run) {
			mRun = run;
		}

		@Override
		public void run() {
			// c is declared outside the loop, and the finally block posts only a canvas that was
			// actually locked; lockCanvas may return null, and such a frame is skipped.
			Canvas c = null;
			initScale();
			while (mRun) {
				try {
					c = mHolder.lockCanvas(null);
					if (c != null) {
						doDraw(c);
					}
				} finally {
					if (c != null) mHolder.unlockCanvasAndPost(c);
				}
			}
		}

		/**
		 * A switch runs for two TRANSITION_ANIM_DURATION periods: in the first the overlays close
		 * over the old snapshot, in the second they open to reveal the new one.
		 */
		private void doDraw(Canvas canvas) {
			if (mIsAnimating) {
				if (mInitialize) {
					mScreens[mCurrentScreen].doDraw(mTransitionBeforeCanvas);
					mScreens[mTransitionToScreen].doDraw(mTransitionAfterCanvas);
					mTransitionTime = AnimationUtils.currentAnimationTimeMillis();
					mInitialize = false;
				}

				final float delta = AnimationUtils.currentAnimationTimeMillis() - mTransitionTime;

				float x1;
				float x2;
				// At delta 500, x1 = -0.5 and x2 = -0.5, so each overlay is half-way in from its
				// edge; at delta 0 both are fully off screen.
				if (delta < TRANSITION_ANIM_DURATION) {
					x1 = (delta / TRANSITION_ANIM_DURATION) - 1.0f;
					x2 = -delta / TRANSITION_ANIM_DURATION;
					canvas.drawBitmap(mTransitionBefore, 0, 0, null);
				} else if (delta < 2 * TRANSITION_ANIM_DURATION) {
					// At delta 1500, x1 = -0.5 and x2 = -0.5 again, mirroring the first phase as
					// the overlays move back out.
					x1 = (TRANSITION_ANIM_DURATION - delta) / TRANSITION_ANIM_DURATION;
					x2 = (delta - TRANSITION_ANIM_DURATION) / TRANSITION_ANIM_DURATION - 1.0f;
					// The current screen changes once, on the first frame of the second phase,
					// when the overlays fully cover the view.
					if (mTransitionToScreen != -1) {
						mCurrentScreen = mTransitionToScreen;
						mTransitionToScreen = -1;
					}
					canvas.drawBitmap(mTransitionAfter, 0, 0, null);
				} else {
					// Animation over
					mIsAnimating = false;
					x1 = -1.0f;
					x2 = 0.0f;
					canvas.drawBitmap(mTransitionAfter, 0, 0, null);
				}

				// The right overlay is placed relative to the right edge and the left overlay
				// relative to x = 0, both shifted by a fraction of the overlay width.
				mTransitionBounds.offsetTo(mWidth + mTransitionBounds.width() * x2, 0);
				canvas.drawBitmap(mTransitionImageRight, null, mTransitionBounds, null);
				mTransitionBounds.offsetTo(mTransitionBounds.width() * x1, 0);
				canvas.drawBitmap(mTransitionImageLeft, null, mTransitionBounds, null);
			} else {
				mScreens[mCurrentScreen].doDraw(canvas);
			}
		}
	}
}
