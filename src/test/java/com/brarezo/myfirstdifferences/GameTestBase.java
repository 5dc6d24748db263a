package com.brarezo.myfirstdifferences;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.android.vending.billing.IInAppBillingService;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowSurfaceView;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/**
 * Launches the game as Android would and plays it through touches on its surface. The window
 * system's part, a surface to draw on and a frame at a time, is the shadow below.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w800dp-h480dp-land-mdpi", shadows = GameTestBase.ShadowGameSurface.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public abstract class GameTestBase {
	/** A SurfaceView whose holder draws into a bitmap, one frame each time the test asks */
	@Implements(SurfaceView.class)
	public static class ShadowGameSurface extends ShadowSurfaceView {
		final Semaphore mVsync = new Semaphore(0);
		final Semaphore mPosted = new Semaphore(0);
		Bitmap mFrame;
		private final FakeSurfaceHolder mHolder = new FakeSurfaceHolder() {
			@Override
			public Canvas lockCanvas(Rect dirty) {
				try {
					if (!mVsync.tryAcquire(10, TimeUnit.MILLISECONDS)) return null;
				} catch (InterruptedException e) {
					return null;
				}
				if (mFrame == null) {
					mFrame = Bitmap.createBitmap(realView.getWidth(), realView.getHeight(),
							Bitmap.Config.ARGB_8888);
				}
				return new Canvas(mFrame);
			}

			@Override
			public void unlockCanvasAndPost(Canvas canvas) {
				mPosted.release();
			}
		};

		@Implementation
		@Override
		protected SurfaceHolder getHolder() {
			return mHolder;
		}
	}

	/** A billing service of the test's own: answers getBuyIntent with mBuyIntent */
	static class TestBilling extends IInAppBillingService.Stub {
		android.os.Bundle mBuyIntent = new android.os.Bundle();

		@Override
		public int isBillingSupported(int apiVersion, String packageName, String type) {
			return 0;
		}

		@Override
		public android.os.Bundle getBuyIntent(int apiVersion, String packageName, String sku,
				String type, String developerPayload) {
			return mBuyIntent;
		}
	}

	static final int INTRO = 0, MENU = 1, GAME = 2;
	final Application mApp = RuntimeEnvironment.getApplication();
	final List<ActivityController<MyFirstDifferencesActivity>> mLaunched = new ArrayList<>();
	MyFirstDifferencesActivity mActivity;
	ScreenSwitcher mSwitcher;
	ShadowGameSurface mSurface;
	ShadowSoundPool mSounds;
	float mScale;
	int mDeltaX, mDeltaY;

	@Before
	public void registerMusic() {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(
				"android.resource://" + mApp.getPackageName() + "/" + R.raw.intro),
				new ShadowMediaPlayer.MediaInfo(600000, 0));
	}

	@After
	public void quit() {
		for (ActivityController<MyFirstDifferencesActivity> c : mLaunched) {
			if (!c.get().isDestroyed()) c.pause().stop().destroy();
		}
	}

	/** Binds the test's own billing service in place of the stand-in */
	void useBilling(TestBilling billing) {
		final Intent intent = new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending");
		shadowOf(mApp).setComponentNameAndServiceForBindServiceForIntent(intent,
				new ComponentName("com.android.vending", "Billing"), billing);
	}

	/** Starts the Activity, then creates its surface as the system would, and draws a frame */
	ActivityController<MyFirstDifferencesActivity> launch() {
		final ActivityController<MyFirstDifferencesActivity> c =
				Robolectric.buildActivity(MyFirstDifferencesActivity.class).setup();
		mLaunched.add(c);
		mActivity = c.get();
		mSwitcher = (ScreenSwitcher) ((android.view.ViewGroup) mActivity.findViewById(android.R.id.content)).getChildAt(0);
		mSurface = Shadow.extract(mSwitcher);
		mSwitcher.surfaceCreated(mSwitcher.getHolder());
		mSwitcher.surfaceChanged(mSwitcher.getHolder(), 0, mSwitcher.getWidth(), mSwitcher.getHeight());
		mSounds = shadowOf((SoundPool) ReflectionHelpers.getStaticField(SoundManager.class, "m_pool"));
		mSounds.clearPlayed();
		frame();
		return c;
	}

	/** Launches with a billing service that has the full game owned, and unlocks it from the menu */
	void launchOwnedToMenu() {
		final TestBilling owned = new TestBilling();
		owned.mBuyIntent.putInt("RESPONSE_CODE", 7);
		useBilling(owned);
		launch();
		toMenu();
		tapItem(2);
		frame();
	}

	void frame() {
		mSurface.mVsync.release();
		try {
			assertTrue("no frame drawn", mSurface.mPosted.tryAcquire(20, TimeUnit.SECONDS));
		} catch (InterruptedException e) {
			throw new AssertionError(e);
		}
	}

	void advance(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	/** Draws a switch between screens through, with a frame in each half */
	void transition() {
		frame();
		advance(1500);
		frame();
		advance(600);
		frame();
		frame();
	}

	/** Lays out a picture of the given drawable's size as the screens do: fitted and centred */
	Rect fit(int drawable) {
		final BitmapFactory.Options o = new BitmapFactory.Options();
		o.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(mApp.getResources(), drawable, o);
		return fit(o.outWidth, o.outHeight);
	}

	Rect fit(int w, int h) {
		mScale = Math.min(mSwitcher.getWidth() / (float) w, mSwitcher.getHeight() / (float) h);
		mDeltaX = Math.round((mSwitcher.getWidth() / mScale - w) / 2);
		mDeltaY = Math.round((mSwitcher.getHeight() / mScale - h) / 2);
		return new Rect(0, 0, w, h);
	}

	/** Touches the point x, y of the fitted picture */
	boolean tap(float x, float y) {
		return mSwitcher.dispatchTouchEvent(
				MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x * mScale, y * mScale, 0));
	}

	/** Whether the last frame shows about the colour rgb at x, y of the fitted picture */
	boolean shows(int rgb, float x, float y) {
		return shows(mSurface.mFrame, rgb, x, y);
	}

	/** Whether a screen-sized bitmap shows about the colour rgb at x, y of the fitted picture */
	boolean shows(Bitmap screen, int rgb, float x, float y) {
		final int p = screen.getPixel(Math.round(x * mScale), Math.round(y * mScale));
		return Math.abs(Color.red(p) - Color.red(rgb)) < 24 && Math.abs(Color.green(p) - Color.green(rgb)) < 24
				&& Math.abs(Color.blue(p) - Color.blue(rgb)) < 24;
	}

	int[] array(int id) {
		return mApp.getResources().getIntArray(id);
	}

	/** Taps menu item i (puzzle i) in the middle */
	boolean tapItem(int i) {
		fit(R.drawable.menu);
		final int[] xy = array(R.array.menuItemsCoord);
		return tap(xy[i * 2] + mDeltaX + 40, xy[i * 2 + 1] + mDeltaY + 40);
	}

	/** Whether menu item i shows about rgb at dx, dy of its top-left corner */
	boolean itemShows(int i, int rgb, int dx, int dy) {
		fit(R.drawable.menu);
		final int[] xy = array(R.array.menuItemsCoord);
		return shows(rgb, xy[i * 2] + mDeltaX + dx, xy[i * 2 + 1] + mDeltaY + dy);
	}

	void tapDifficulty(int level) {
		fit(R.drawable.menu);
		final int[] xy = array(R.array.difficultyItemsCoord);
		tap(xy[level * 2] + 60, xy[level * 2 + 1] + 30);
	}

	/** From the intro, once its fade-in is over, through Start to the menu */
	void toMenu() {
		advance(900);
		frame();
		tapStart();
		transition();
	}

	/** Taps the middle of the intro's Start button */
	boolean tapStart() {
		fit(R.drawable.intro);
		return tap(mSwitcher.getWidth() / mScale / 2, Math.round(mSwitcher.getHeight() / mScale) * 6 / 7);
	}

	/** Taps the game's left picture where no difference is */
	boolean tapEmptySpot() {
		fit(1200, 760);
		return tap(20 + mDeltaX, 60 + mDeltaY);
	}

	/** Centre of piece k of the puzzle shown, in the game's picture, on the left copy */
	float[] piece(int puzzle, int k) {
		fit(1200, 760);
		final int[] xy = array(mApp.getResources().getIdentifier("piecescoord" + puzzle, "array",
				mApp.getPackageName()));
		return new float[] { xy[k * 2] + mDeltaX + 20, xy[k * 2 + 1] + mDeltaY + 20 };
	}

	/** Lets an animation of the game run out: the 700 ms found or wrong mark */
	void settle() {
		frame();
		advance(800);
		frame();
		frame();
	}

	/** Finds all seven differences of the puzzle on hard */
	void findAll(int puzzle) {
		for (int k = 0; k < 7; k++) {
			final float[] p = piece(puzzle, k);
			assertTrue(tap(p[0] + (k % 2) * 600, p[1]));
			settle();
		}
	}

	void seedCompleted(int puzzle, int mask) {
		mApp.getSharedPreferences(MyFirstDifferencesActivity.class.getSimpleName(), Context.MODE_PRIVATE)
				.edit().putInt("puzzleCompleted" + puzzle, mask).commit();
	}

	MediaPlayer music() {
		return ReflectionHelpers.getStaticField(SoundManager.class, "mCurMusic");
	}
}
