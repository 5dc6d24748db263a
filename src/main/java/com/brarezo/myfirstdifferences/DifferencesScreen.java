package com.brarezo.myfirstdifferences;

import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Rect;
import android.util.Log;
import android.view.MotionEvent;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.animation.ScaleAnimation;
import android.view.animation.Transformation;

/**
 * The puzzle image is shown twice side by side. Everything static is pre-rendered into
 * mStaticBackground on the first draw after setPuzzle, and doDraw adds markers, timer ticks and
 * animations on top.
 */
public class DifferencesScreen implements Screen {
	
	private static final int PAD_Y_TIME_BAR = 65;
	private static final int PAD_Y_TIME_ITEM_0 = 72;
	private static final int PAD_Y_TIME_ITEMS = 15;
	private static final int NUM_TIME_ITEMS = 35;
	/**
	 * Allowed touch deviation in pixels
	 */
	private static final int PRECISION = 30;
	
	/**
	 * Total times for puzzles in ms
	 */
	private static final long[] TOTAL_TIMES = { -1, 140 * 1000l, 70 * 1000l };
	private static final int[] TOTAL_COUNTS = { 5, 6, 7 };
	private static final int[] DIFF_ICONS = { R.drawable.lvl1, R.drawable.lvl2, R.drawable.lvl3 };
	private static final int[] COUNT_ICONS = { R.drawable.count5, R.drawable.count6, R.drawable.count7 };
	
	private final ScreenSwitcher m_parent;
	
	private Canvas mStaticBackgroundCanvas;
	private Bitmap mStaticBackground;
	private float m_scale;
	private int m_puzzleID;
	private int m_level;
	public Screen m_popup;
	private boolean mRedrawNeeded;
	private Animation m_lastErrorAnim;
	private Point m_lastErrorCoord;
	private Diff[] m_diffs;
	private int m_screenWidth;
	private final Transformation m_animTrans = new Transformation();
	
	private Bitmap m_correct, m_wrong, m_count, m_time;
	private Rect m_backCoords;
	private StatusListener m_listener;
	private final Paint m_paint;
	private final int m_correctSnd, m_wrongSnd, m_completedSnd, m_lostSnd;
	private int m_score;
	private Point m_timeCoord;
	private Point m_countCoord;
	private long m_startTime;
	private long m_pausedTime;

	private final Bubbles m_bubbles;

	private static final String SEPARATOR_RES_PREFIX = "separator"; 
	private static final String BACKGROUND_RES_PREFIX = "background";
	private static final String PIECES_RES_PREFIX = "pieces";
	private static final String PIECESCOORD_RES_PREFIX = "piecescoord";

	public DifferencesScreen(ScreenSwitcher parent)
	{
		m_parent = parent;
		m_paint = m_parent.mPaint;
		m_correctSnd = SoundManager.load(m_parent.getContext(), R.raw.succeed);
		m_wrongSnd = SoundManager.load(m_parent.getContext(), R.raw.wrong);
		m_completedSnd = SoundManager.load(m_parent.getContext(), R.raw.applaud);
		m_lostSnd = SoundManager.load(m_parent.getContext(), R.raw.lost);
		
		m_bubbles = new Bubbles();
	}
	
	/**
	 * Create the static background and load the marker bitmaps
	 */
	@Override
	public void initScale()
	{
		// RGB_565 suffices because the whole screen is painted opaque. This must run before
		// redraw, which draws into mStaticBackgroundCanvas.
		mStaticBackground = Bitmap.createBitmap(m_parent.getActualWidth(),
				m_parent.getActualHeight(), Bitmap.Config.RGB_565);
		mStaticBackgroundCanvas = new Canvas(mStaticBackground);
		
		final Resources res = m_parent.getResources();
		
		m_correct = BitmapFactory.decodeResource(res, R.drawable.found);
		
		m_wrong = BitmapFactory.decodeResource(res, R.drawable.wrong);

		m_count = BitmapFactory.decodeResource(res, R.drawable.count);
		
		m_time = BitmapFactory.decodeResource(res, R.drawable.time_spent);
	}
	
	public int getPuzzleID()
	{
		return m_puzzleID;
	}
	
	public void setListener (StatusListener listener)
	{
		m_listener = listener;
	}
	
	/**
	 * Recalculate scale and position objects on the screen.
	 * Called on the next draw after the puzzle has been set.
	 */
	private void redraw()
	{
		final int cvWidth = m_parent.getActualWidth();
		final int cvHeight = m_parent.getActualHeight();
		final Resources res = m_parent.getResources();
		
		try {
			// create bitmaps with an alpha channel
			BitmapFactory.Options opt = new BitmapFactory.Options();
			opt.inPreferredConfig = Bitmap.Config.ARGB_8888;
			
			// decode original bitmap image
			Bitmap background = BitmapFactory.decodeResource(res,
					R.drawable.class.getField(BACKGROUND_RES_PREFIX + m_puzzleID).getInt(null), opt);
			
			// Width of one copy; everything on the right copy is offset by it.
			m_screenWidth = background.getWidth();
			
			// calculate best scale
			m_scale = Math.min((float)cvWidth / (m_screenWidth *2), (float)cvHeight / background.getHeight());
			
			// calculate placement deltas to center image horizontally and vertically
			final int deltaX = Math.round((cvWidth / m_scale - m_screenWidth *2) / 2);
			// Worked example: a 1280x720 canvas and a 600x400 image give scale min(1280/1200,
			// 720/400) = 1.0667, deltaX 0 and deltaY round((675 - 400) / 2) = 138, all in unscaled
			// image pixels.
			final int deltaY = Math.round((cvHeight / m_scale - background.getHeight()) / 2);

			// scale current canvas saving its state
			final int sc = mStaticBackgroundCanvas.save();
			// All drawing up to restoreToCount below uses unscaled image pixels.
			mStaticBackgroundCanvas.scale(m_scale, m_scale);
			
			// draw background bitmap on the screen
			mStaticBackgroundCanvas.drawBitmap(background, deltaX, deltaY, m_paint);

			mStaticBackgroundCanvas.drawBitmap(background, m_screenWidth + deltaX, deltaY, m_paint);
			
			// The side boards fill the letterbox bars of width deltaX.
			Bitmap bitmap = BitmapFactory.decodeResource(res, R.drawable.bois_gauche);
			mStaticBackgroundCanvas.drawBitmap(bitmap, null,
					new Rect(0, 0, deltaX, background.getHeight() + deltaY *2), m_paint);
			bitmap.recycle();
			
			bitmap = BitmapFactory.decodeResource(res, R.drawable.bois_droite);
			mStaticBackgroundCanvas.drawBitmap(bitmap, null,
					new Rect(m_screenWidth * 2 + deltaX, 0, deltaX *2 + m_screenWidth * 2, background.getHeight() + deltaY *2), m_paint);
			bitmap.recycle();
			
			TypedArray pieces = res.obtainTypedArray(
					R.array.class.getField(PIECES_RES_PREFIX + m_puzzleID).getInt(null));
			
			// Holds x,y pairs per piece, so it needs 2 * pieces.length() values.
			int[] piecesCoord = res.getIntArray(
					R.array.class.getField(PIECESCOORD_RES_PREFIX + m_puzzleID).getInt(null));
			
			// release old differences if any
			if (m_diffs != null) {
				for (int i = 0; i < m_diffs.length; i++) {
					m_diffs[i].release();
				}
			}

			int piecesNum = pieces.length();
			int[] idx = new int[piecesNum];
			for (int i = 0; i < piecesNum; i++) {
				idx[i] = i;
			}
			
			m_diffs = new Diff[TOTAL_COUNTS[m_level]];

			// Partial shuffle: idx[0..j] holds the pieces not yet chosen, k falls in 0..j, and the
			// swap below moves the choice to the tail so it is never picked twice. pieces must
			// hold at least TOTAL_COUNTS[m_level] entries.
			for (int i = 0; i < m_diffs.length; i++) {
				// pick a random element from the not yet chosen part of idx[]
				int j = piecesNum - i - 1;
				int k = (int) Math.rint(Math.random() * j);
				int diffIdx = idx[k];
				// The last argument picks at random whether the piece is painted over the left or
				// the right copy. Coordinates from piecesCoord are shifted by the centering
				// deltas.
				m_diffs[i] = new Diff(BitmapFactory.decodeResource(res, pieces.getResourceId(diffIdx, -1), opt),
						piecesCoord[diffIdx*2] + deltaX, piecesCoord[diffIdx*2 + 1] + deltaY,
						Math.rint(Math.random())==0);
				
				// The piece is baked into the static background, so per frame only the found
				// markers are drawn.
				m_diffs[i].draw(mStaticBackgroundCanvas);

				// swap the last unchosen entry with the one chosen in this step
				idx[k] = idx[j];
				idx[j] = diffIdx;
			}
			pieces.recycle();
			
			bitmap = BitmapFactory.decodeResource(res,
					R.drawable.class.getField(SEPARATOR_RES_PREFIX + m_puzzleID).getInt(null));
			mStaticBackgroundCanvas.drawBitmap(bitmap, m_screenWidth + deltaX
					- bitmap.getWidth() / 2, deltaY, m_paint);
			bitmap.recycle();
			
			bitmap = BitmapFactory.decodeResource(res, R.drawable.back);
			m_backCoords = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			// Centered on the seam at the top. It stays in image pixels for the hit test in
			// onTouchEvent.
			m_backCoords.offset(m_screenWidth + deltaX - m_backCoords.right / 2, 0);
			mStaticBackgroundCanvas.drawBitmap(bitmap, m_backCoords.left, m_backCoords.top, m_paint);
			bitmap.recycle();

			// Only the timed levels get a timer. m_timeCoord is set only here, and doDraw reads it
			// only when TOTAL_TIMES is positive.
			if (m_level > Constants.EASY_LEVEL) {
				bitmap = BitmapFactory.decodeResource(res, R.drawable.timer);
				mStaticBackgroundCanvas.drawBitmap(bitmap,  m_screenWidth + deltaX
					- bitmap.getWidth() / 2, deltaY + PAD_Y_TIME_BAR, m_paint);
				bitmap.recycle();
				
				bitmap = BitmapFactory.decodeResource(res, R.drawable.time_left);
				m_timeCoord = new Point(m_screenWidth + deltaX	- bitmap.getWidth() / 2, deltaY+PAD_Y_TIME_BAR + PAD_Y_TIME_ITEM_0);
				// 35 slots every 15 pixels, spanning 525 pixels. doDraw fills them with m_time
				// ticks.
				for (int i = 0; i < NUM_TIME_ITEMS; i++) {
					mStaticBackgroundCanvas.drawBitmap(bitmap, m_timeCoord.x, m_timeCoord.y + i * PAD_Y_TIME_ITEMS, m_paint);
				}
				bitmap.recycle();
			}
			
			bitmap = BitmapFactory.decodeResource(res, DIFF_ICONS[m_level]);
			mStaticBackgroundCanvas.drawBitmap(bitmap, m_screenWidth + deltaX
					- bitmap.getWidth() / 2, Math.round(cvHeight/m_scale - bitmap.getHeight() - PRECISION), m_paint);
			bitmap.recycle();
			
			bitmap = BitmapFactory.decodeResource(res, COUNT_ICONS[m_level]);
			// The y value centers m_count markers inside the count icon, which itself is drawn at
			// y 0.
			m_countCoord = new Point(Math.round(cvWidth/m_scale - bitmap.getWidth()),
					 (bitmap.getHeight() - m_count.getHeight()) / 2);
			mStaticBackgroundCanvas.drawBitmap(bitmap, m_countCoord.x, 0, m_paint);
			bitmap.recycle();
			
			mStaticBackgroundCanvas.restoreToCount(sc);
			
			// Must match the puzzle check in doDraw.
			if (m_puzzleID == 0 || m_puzzleID == 7) {
				m_bubbles.initScale(m_screenWidth * 2, background.getHeight(), deltaX, deltaY);
			}
			background.recycle();

			// Score and timer reset only after all decoding, so load time is not counted.
			m_score = 0;
			m_startTime = System.currentTimeMillis();
			m_pausedTime = -1;
		} catch (Throwable t) {
			t.printStackTrace();
		}
		
		mRedrawNeeded = false;
	}

	@Override
	public void doDraw(Canvas canvas) {
		// Loading happens lazily on the next draw after setPuzzle.
		if (mRedrawNeeded) {
			redraw();
		}
		
		// draw pre-rendered static image on the canvas
		canvas.drawBitmap(mStaticBackground, 0, 0, m_paint);
		final int sc = canvas.save();
		canvas.scale(m_scale, m_scale);
		// Count markers fill the slots after the first 7 - TOTAL_COUNTS[m_level]. For example,
		// with 5 differences and score 3 they fill slots 2, 3 and 4, at x offsets 20 + i * 39.
		for (int i = 7 - TOTAL_COUNTS[m_level]; i < 7 - TOTAL_COUNTS[m_level] + m_score; i++) {
			canvas.drawBitmap(m_count, m_countCoord.x + 20 + i * 39, m_countCoord.y, m_paint);
		}
		
		if (TOTAL_TIMES[m_level] > 0) {
			// One tick per TOTAL_TIMES / NUM_TIME_ITEMS ms. On the hard level that is 70000 / 35 =
			// 2000 ms, so 9 s elapsed shows 4 ticks.
			long numTicks = Math.round(System.currentTimeMillis() - m_startTime) 
					/ (TOTAL_TIMES[m_level] / NUM_TIME_ITEMS);
			if (m_pausedTime != -1) {
				// use m_pausedTime value
				numTicks = m_pausedTime / (TOTAL_TIMES[m_level] / NUM_TIME_ITEMS); 
			}
			else
			if (numTicks > NUM_TIME_ITEMS) {
				// set startTime = -1 as a flag to avoid calling onCompleted() again
				if (m_startTime > 0) {
					m_startTime = -1;
					SoundManager.play(m_lostSnd);
					if (m_listener != null) m_listener.onCompleted(false);
				}
				numTicks = NUM_TIME_ITEMS;
			}
			for (int i = 0; i < numTicks; i++) {
				canvas.drawBitmap(m_time, m_timeCoord.x, m_timeCoord.y + i*PAD_Y_TIME_ITEMS, m_paint);
			}
		}
		
		// Relies on a redraw that filled m_diffs.
		for (int i = 0; i < m_diffs.length; i++) {
			m_diffs[i].drawFound(canvas);
		}
		
		if (m_popup == null && (m_puzzleID == 0 || m_puzzleID == 7)) {
			m_bubbles.draw(canvas);
		}
		
		if (m_lastErrorCoord != null) {
			if (!m_lastErrorAnim.hasEnded()) {
				m_lastErrorAnim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_animTrans);
				canvas.concat(m_animTrans.getMatrix());
				canvas.drawBitmap(m_wrong, m_lastErrorCoord.x, m_lastErrorCoord.y, m_paint);
			} else {
				m_lastErrorCoord = null;
			}
		}
		canvas.restoreToCount(sc);
		
		// needed for popup screens to be drawn on it
		if (m_popup != null) {
			m_popup.doDraw(canvas);
		}
		
	}

	@Override
	public synchronized boolean onTouchEvent(MotionEvent event) {
		boolean ret = false;

		// While a popup is shown it receives every touch.
		if (m_popup != null) {
			ret = m_popup.onTouchEvent(event);
		}
		else {
			final int eventaction = event.getAction();
			// Converted to the same unscaled image pixels as the hit boxes.
			final int x = Math.round(event.getX() / m_scale);
			final int y = Math.round(event.getY() / m_scale);
	
			if (eventaction == MotionEvent.ACTION_DOWN) {
				if (m_backCoords.contains(x, y)) {
					// back icon pressed
					if (m_listener != null) m_listener.onBackPressed();
					ret = true;
				} else if (m_lastErrorCoord == null) {
					// find if the touch hit any difference
					for (int i = 0; i < m_diffs.length; i++) {
						if (!m_diffs[i].isFound() && m_diffs[i].hitTest(x, y)) {
							final boolean won = (++m_score == TOTAL_COUNTS[m_level]);
							m_diffs[i].find(new Animation.AnimationListener() {
								
								@Override
								public void onAnimationStart(Animation animation) {
								}
								
								@Override
								public void onAnimationRepeat(Animation animation) {
								}
								
								@Override
								public void onAnimationEnd(Animation animation) {
									// Success is reported only after the found animation ends.
									if (won && m_listener != null) m_listener.onCompleted(true);
								}
							});

							if (won) {
								// Freezes the timer so it cannot run out during the 700 ms found
								// animation before onCompleted(true).
								pause();
								SoundManager.play(m_completedSnd);
							} else
								SoundManager.play(m_correctSnd);
							// Returns at the first hit, so one touch finds at most one difference.
							return true;
						}
					}
					// none of differences were hit so play wrong sound and display the error boundary
					SoundManager.play(m_wrongSnd);
					// The top-left corner centers the marker on the touch, and the shrink pivots
					// on the touch point.
					Point lastError = new Point(x - m_wrong.getWidth()/2, y - m_wrong.getHeight()/2);
					m_lastErrorAnim = new ScaleAnimation(1, 0.5f, 1, 0.5f, 
							lastError.x + m_wrong.getWidth()/2, lastError.y + m_wrong.getHeight()/2);
					m_lastErrorAnim.setDuration(700);
					m_lastErrorAnim.initialize(0, 0, 0, 0);
					m_lastErrorCoord = lastError;
					ret = true;
				}
			}
		}
		return ret;
	}

	@Override
	public void release() {
		if (mStaticBackground != null) {
			mStaticBackground.recycle();
			mStaticBackground = null;
		}
		
		if (m_correct != null) {
			m_correct.recycle();
			m_correct = null;
		}
		
		if (m_wrong != null) {
			m_wrong.recycle();
			m_wrong = null;
		}

		if (m_count != null) {
			m_count.recycle();
			m_count = null;
		}

		if (m_time != null) {
			m_time.recycle();
			m_time = null;
		}
		
		SoundManager.unload(m_correctSnd);
		SoundManager.unload(m_wrongSnd);
		SoundManager.unload(m_completedSnd);
		SoundManager.unload(m_lostSnd);

		if (m_diffs != null) {
			for (int i = 0; i < m_diffs.length; i++) {
				m_diffs[i].release();
			}
			m_diffs = null;
		}
		
		m_bubbles.release();
	}

	/**
	 * Set the puzzle and the difficulty level to display
	 * @param puzzleID
	 * @param level
	 */
	public void setPuzzle(int puzzleID, int level)
	{
		m_level = level;
		m_puzzleID = puzzleID;
		mRedrawNeeded = true;
	}

	/**
	 * Pause timer
	 */
	public void pause() {
		Log.d("pause", "pause");
		// After a loss m_startTime holds the -1 flag, not a time, so there is no clock to freeze.
		if (m_startTime > 0)
			m_pausedTime = System.currentTimeMillis() - m_startTime;
	}
	
	/**
	 * Resume timer
	 */
	public void resume() {
		Log.d("pause", "resume");
		// A won puzzle's timer stays frozen under its popup.
		if (m_pausedTime != -1 && m_score < TOTAL_COUNTS[m_level]) {
			m_startTime = System.currentTimeMillis() - m_pausedTime;
			m_pausedTime = -1;
		}
	}

	/**
	 * Draw animated rising bubbles
	 *
	 */
	private final class Bubbles {
		private final Rect[] m_bubbleCoords = new Rect[60];
		private final float[] m_bubblePeriods = new float[m_bubbleCoords.length];
		private int m_screenHeight;
		private long m_startAnimTime;
		private final Bitmap m_bubbleImg =  BitmapFactory.decodeResource(
				m_parent.getResources(), R.drawable.anim_level_01);
		
		public Bubbles() {
		}
		
		public void initScale(int width, int height, int deltaX, int deltaY) {
			// Bubbles start one bubble height below the image bottom and travel a further bubble
			// height above its top.
			m_screenHeight = m_bubbleImg.getHeight() + height; 
			
			for (int i = 0; i < m_bubbleCoords.length; i++) {
				float factor = (float)Math.random() * 8 + 1;
				m_bubbleCoords[i] = new Rect(0, 0, Math.round(m_bubbleImg.getWidth() / factor),
						Math.round(m_bubbleImg.getHeight() / factor));
				m_bubbleCoords[i].offset((int)Math.round(Math.random() * (width - m_bubbleCoords[i].right)) + deltaX, m_screenHeight);
				m_bubblePeriods[i] = (10000 * factor);
			}
			m_screenHeight+= m_bubbleImg.getHeight();
			m_startAnimTime = AnimationUtils.currentAnimationTimeMillis();
		}
		
		public void draw(Canvas canvas) {
			long animTime = AnimationUtils.currentAnimationTimeMillis() - m_startAnimTime;
			for (int i = 0; i < m_bubbleCoords.length; i++) {
				// Fraction from 0 to 1 of the current rise cycle.
				float offset = (animTime % m_bubblePeriods[i]) / m_bubblePeriods[i];
				final int sc = canvas.save();
				canvas.translate(0, Math.round(-offset * m_screenHeight));
				canvas.drawBitmap(m_bubbleImg, null, m_bubbleCoords[i], m_paint);
				canvas.restoreToCount(sc);
			}
		}
		
		public void release() {
			m_bubbleImg.recycle();
		}
		
	}
	
	/**
	 * Represents a single difference
	 */
	private final class Diff {
		private Animation m_anim;
		private final Bitmap m_bitmap;
		private final Point m_coord;
		private final Rect m_hitBox;
		private boolean m_isFound;
		private final boolean m_isLeftScreen;

		/**
		 * Constructor for current difference object
		 * @param bitmap Bitmap bitmap to draw in the normal state
		 * @param x The X coordinate of the left upper corner
		 * @param y The Y coordinate of the left upper corner
		 * @param isLeftScreen true to draw the difference on the left picture
		 */
		public Diff(Bitmap bitmap, int x, int y, boolean isLeftScreen) {
			m_bitmap = bitmap;
			m_isLeftScreen = isLeftScreen;
			m_coord = new Point(x, y);
			m_hitBox = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());
			int xCorr = 0, yCorr = 0;
			// A hit box narrower or shorter than PRECISION is widened by half the shortfall on
			// each side; width 20 grows to 30, from 5 left of the piece to 5 right of it.
			if (m_hitBox.right < PRECISION)
				xCorr = (PRECISION - m_hitBox.right)/2;
			if (m_hitBox.bottom < PRECISION)
				yCorr = (PRECISION - m_hitBox.bottom)/2;
			m_hitBox.offset(x, y);
			m_hitBox.inset(-xCorr, -yCorr);
		}
		
		/**
		 * release resources
		 */
		public void release() {
			m_bitmap.recycle();
		}
		
		/**
		 * Check if the current difference has been found
		 * @return true, if difference has been found,
		 *         false otherwise
		 */
		public boolean isFound() {
			return m_isFound;
		}
		
		public void find(Animation.AnimationListener listener) {
			m_isFound = true;
			m_anim = new ScaleAnimation(2, 1, 2, 1, m_coord.x + m_bitmap.getWidth()/2,
					m_coord.y + m_bitmap.getHeight()/2);
			m_anim.setDuration(700);
			if (listener != null) m_anim.setAnimationListener(listener);
			m_anim.initialize(0, 0, 0, 0);
		}

		/**
		 * Check if specified coordinate hits the current difference
		 * @param x The X coordinate to test
		 * @param y The Y coordinate to test
		 * @return true, if point specified hits the current difference,
		 *         false otherwise
		 */
		public boolean hitTest(int x, int y) {
			// A touch on either copy counts: the right copy is tested by shifting x back by
			// m_screenWidth.
			return !m_isFound && 
					(m_hitBox.contains(x, y) ||	m_hitBox.contains(x - m_screenWidth, y));
		}
		
		/**
		 * draw the difference on the given canvas
		 * @param canvas
		 */
		public void draw(Canvas canvas)
		{
			canvas.drawBitmap(m_bitmap, m_coord.x + (m_isLeftScreen ? 0 : m_screenWidth), m_coord.y, m_paint);
		}
		
		/**
		 * Draw "found" marks on top of our bitmap
		 * @param canvas
		 */
		public void drawFound(Canvas canvas) {
			// Marks both copies. During the 700 ms animation the mark scales from 2 to 1 around
			// the piece center; the translate comes before concat so the pivot follows the right
			// copy.
			if (m_isFound) {
				if ((m_anim != null) && !m_anim.hasEnded()) {
					int sc = canvas.save();
					m_anim.getTransformation(AnimationUtils.currentAnimationTimeMillis(), m_animTrans);
					canvas.concat(m_animTrans.getMatrix());
					canvas.drawBitmap(m_correct,
							m_coord.x + (m_bitmap.getWidth() - m_correct.getWidth())/2,
							m_coord.y + (m_bitmap.getHeight() - m_correct.getHeight())/2,
									m_paint);
					canvas.restoreToCount(sc);
					
					sc = canvas.save();
					canvas.translate(m_screenWidth, 0);
					canvas.concat(m_animTrans.getMatrix());
					canvas.drawBitmap(m_correct,
							m_coord.x + (m_bitmap.getWidth() - m_correct.getWidth())/2,
							m_coord.y + (m_bitmap.getHeight() - m_correct.getHeight())/2,
									m_paint);
					canvas.restoreToCount(sc);
					
				} else {
					canvas.drawBitmap(m_correct,
							m_coord.x + (m_bitmap.getWidth() - m_correct.getWidth())/2,
							m_coord.y + (m_bitmap.getHeight() - m_correct.getHeight())/2,
									m_paint);
					canvas.drawBitmap(m_correct,
							m_coord.x + (m_bitmap.getWidth() - m_correct.getWidth())/2 + m_screenWidth,
							m_coord.y + (m_bitmap.getHeight() - m_correct.getHeight())/2,
									m_paint);
				}
			}
		}
	}
	
	/**
	 * Interface to handle status events 
	 */
	public interface StatusListener {
		void onCompleted(boolean success);
		void onBackPressed();
	}
}
