/*
 * Plays the game end to end through taps on the drawn surface, then checks frame pixels, the
 * sounds played, the current screen and the saved progress. Time moves only through advance, and
 * each frame is drawn on request, so every test fixes the exact order of taps, waits and frames.
 */
package com.brarezo.myfirstdifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.graphics.Bitmap;
import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.util.ReflectionHelpers;

public class MyFirstDifferencesActivityTest extends GameTestBase {
	/**
	 * These are the colours a menu item shows at 5, 40 from its corner: locked, not yet reachable,
	 * and the next puzzle to play.
	 */
	private static final int LOCKED = 0x424242, UNAVAILABLE = 0x9E9E9E, NEXT = 0xFF7043;

	private MenuScreen menu() {
		return (MenuScreen) mSwitcher.mScreens[MENU];
	}

	private DifferencesScreen game() {
		return (DifferencesScreen) mSwitcher.mScreens[GAME];
	}

	/**
	 * Whether the level icon at the bottom of the seam shows rgb, on three of its four sides, in
	 * the game's picture under the bubbles that rise over it at random
	 */
	private boolean levelShows(int rgb) {
		// Taken from the game's private field through reflection; shows samples it in picture
		// coordinates through mScale.
		final Bitmap picture = ReflectionHelpers.getField(game(), "mStaticBackground");
		fit(1200, 760);
		// The icon's box starts 40 left of the seam at 600 and 70 above the bottom of the fitted
		// height. If the surface were 800 by 480, mScale would be min(800/1200, 480/760) ≈ 0.632
		// and mDeltaX round((1266.7 − 1200)/2) = 33, so x = 593 and y = 760 − 70 = 690.
		final float x = 600 + mDeltaX - 40, y = Math.round(mSwitcher.getHeight() / mScale - 40 - 30);
		int n = 0;
		// These points lie near the middles of the left, right, top and bottom edges of an 80 by
		// 40 box. One may be covered, so three matches are enough.
		for (float[] p : new float[][] { { 6, 20 }, { 74, 20 }, { 40, 4 }, { 40, 36 } }) {
			if (shows(picture, rgb, x + p[0], y + p[1])) n++;
		}
		return n >= 3;
	}

	/** Chooses an item of the options menu that the Activity made */
	private void choose(int id) {
		final RoboMenu menu = new RoboMenu(mActivity);
		assertTrue(mActivity.onCreateOptionsMenu(menu));
		assertTrue(mActivity.onOptionsItemSelected(menu.findItem(id)));
	}

	@Test
	public void launchShowsTheIntroAndStartLeadsThroughTheDoorsToTheMenu() {
		launch();
		assertTrue(music().isPlaying());
		fit(R.drawable.intro);
		assertTrue(shows(0xFFE7A0, 10, 10));
		// Before the 900 ms fade-in ends, Start refuses the tap; after it, the tap is taken.
		assertFalse(tapStart());
		advance(900);
		assertTrue(tapStart());
		frame();
		advance(1000);
		frame();
		fit(mSwitcher.getWidth(), mSwitcher.getHeight());
		assertTrue(shows(0x8D5524, 10, 10));
		advance(1100);
		frame();
		frame();
		assertSame(menu(), mSwitcher.getCurrentScreen());
		fit(R.drawable.menu);
		assertTrue(shows(0xBDE3F7, 5, 400));
	}

	@Test
	public void difficultyIsSelectedAndTheNextPuzzleStartsAtIt() {
		launch();
		toMenu();
		tapDifficulty(1);
		assertEquals(Constants.MEDIUM_LEVEL, menu().getDifficulty());
		tapDifficulty(2);
		assertEquals(Constants.HARD_LEVEL, menu().getDifficulty());
		tapItem(0);
		transition();
		assertTrue(levelShows(0xC62828));
	}

	@Test
	public void anOpenPuzzleStartsAndAnUnavailableOneDoesNot() {
		launch();
		toMenu();
		assertFalse(tapItem(1));
		assertFalse(mSwitcher.isAnimating());
		assertTrue(tapItem(0));
		transition();
		assertSame(game(), mSwitcher.getCurrentScreen());
		assertEquals(0, game().getPuzzleID());
		assertTrue(levelShows(0x2E7D32));
	}

	@Test
	public void aClosedBonusItemShowsItsHelpUntilTheNextTouch() {
		launchOwnedToMenu();
		assertTrue(tapItem(10));
		frame();
		fit(R.drawable.menu);
		// After a tap on the closed bonus item 10, the help colour shows at 540, 264. The next
		// tap, on item 0, only clears it and starts no transition.
		assertTrue(shows(0xFFF59D, 540 + mDeltaX, 264 + mDeltaY));
		assertTrue(tapItem(0));
		frame();
		assertFalse(mSwitcher.isAnimating());
		assertTrue(shows(0xBDE3F7, 540 + mDeltaX, 264 + mDeltaY));
	}

	@Test
	public void lockedPuzzlesStayLockedUntilTheFullGameIsBought() {
		final ActivityController<MyFirstDifferencesActivity> first = launch();
		// With no billing service of the test's own, every purchase is cancelled, so item 2 stays
		// locked after the tap.
		toMenu();
		assertTrue(itemShows(2, LOCKED, 5, 40));
		tapItem(2);
		frame();
		assertTrue(itemShows(2, LOCKED, 5, 40));
		first.pause().stop().destroy();

		final TestBilling billing = new TestBilling();
		billing.mBuyIntent.putInt("RESPONSE_CODE", 0);
		billing.mBuyIntent.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(mApp, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		useBilling(billing);
		launch();
		toMenu();
		tapItem(2);
		// With code 0 and a BUY_INTENT, the tap opens the purchase screen under request code 648.
		// A cancelled answer keeps item 2 locked, and a successful one unlocks it.
		assertEquals(648, shadowOf(mActivity).getLastIntentSenderRequest().requestCode);
		mActivity.onActivityResult(648, Activity.RESULT_CANCELED, new Intent().putExtra("RESPONSE_CODE", 1));
		frame();
		assertTrue(itemShows(2, LOCKED, 5, 40));
		mActivity.onActivityResult(648, Activity.RESULT_OK, new Intent().putExtra("RESPONSE_CODE", 0));
		frame();
		assertTrue(itemShows(2, UNAVAILABLE, 5, 40));
	}

	@Test
	public void moreGamesOpensTheMarket() {
		launch();
		toMenu();
		fit(R.drawable.menu);
		assertTrue(tap(400 + mDeltaX, Math.round(mSwitcher.getHeight() / mScale) - 25));
		final Intent market = shadowOf(mActivity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, market.getAction());
		assertEquals("market", market.getData().getScheme());
	}

	@Test
	public void findingEveryDifferenceWinsThePuzzle() {
		final ActivityController<MyFirstDifferencesActivity> c = launch();
		toMenu();
		tapDifficulty(2);
		tapItem(0);
		transition();
		final float[] p = piece(0, 0);
		// The first piece is found on the right copy, 600 further right, and both copies get the
		// mark. The applause waits for all seven pieces.
		assertTrue(tap(p[0] + 600, p[1]));
		settle();
		assertTrue(mSounds.wasResourcePlayed(R.raw.succeed));
		int marks = 0;
		for (int copy = 0; copy < 2; copy++) {
			for (float[] d : new float[][] { { 25, 0 }, { -25, 0 }, { 0, 25 }, { 0, -25 } }) {
				if (shows(0x00C853, p[0] + copy * 600 + d[0], p[1] + d[1])) marks++;
			}
		}
		assertTrue(marks >= 6);
		assertFalse(mSounds.wasResourcePlayed(R.raw.applaud));
		for (int k = 1; k < 7; k++) {
			final float[] q = piece(0, k);
			assertTrue(tap(q[0], q[1]));
			settle();
		}
		assertTrue(mSounds.wasResourcePlayed(R.raw.applaud));
		advance(1000);
		// One second after the last find, touches are still refused; the won popup shows about 4.2
		// s after that find.
		assertFalse(tap(10, 10));
		advance(1799);
		frame();
		advance(1400);
		frame();
		fit(R.drawable.wonpop);
		assertTrue(shows(0xFFD54F, 20 + mDeltaX, 150 + mDeltaY));
		// A pause, a resume and 80 s more must bring no lost sound once the puzzle is won.
		c.pause().resume();
		advance(80000);
		frame();
		assertFalse(mSounds.wasResourcePlayed(R.raw.lost));
		assertTrue(tap(10, 10));
		transition();
		assertSame(menu(), mSwitcher.getCurrentScreen());
		assertTrue(itemShows(0, 0xE53935, 64, 64));
		assertTrue(itemShows(1, NEXT, 5, 40));
	}

	@Test
	public void aWrongTouchPlaysWrongAndTouchesWaitForItsMark() {
		launch();
		toMenu();
		tapDifficulty(2);
		tapItem(0);
		transition();
		assertTrue(tapEmptySpot());
		assertTrue(mSounds.wasResourcePlayed(R.raw.wrong));
		final float[] p = piece(0, 0);
		frame();
		// While the wrong mark runs, a touch is refused even on a real piece; after settle the
		// same tap finds it.
		assertFalse(tap(p[0], p[1]));
		settle();
		assertTrue(tap(p[0], p[1]));
		assertTrue(mSounds.wasResourcePlayed(R.raw.succeed));
	}

	@Test
	public void theBackIconReturnsToTheMenu() {
		launch();
		toMenu();
		tapItem(0);
		transition();
		fit(1200, 760);
		assertTrue(tap(600 + mDeltaX, 25));
		transition();
		assertSame(menu(), mSwitcher.getCurrentScreen());
	}

	@Test
	public void runningOutOfTimeLosesOnceAndCompletesNothing() {
		launch();
		toMenu();
		tapDifficulty(1);
		tapItem(0);
		transition();
		advance(140000);
		frame();
		// On medium, the loss comes between 140 and 145 s after the transition and plays lost only
		// once. The popup follows 799 ms later.
		assertFalse(mSounds.wasResourcePlayed(R.raw.lost));
		advance(5000);
		frame();
		assertEquals(1, mSounds.getResourcePlaybacks(R.raw.lost).size());
		advance(799);
		frame();
		fit(R.drawable.lostpop);
		assertTrue(shows(0x90A4AE, 20 + mDeltaX, 150 + mDeltaY));
		advance(1300);
		frame();
		assertEquals(1, mSounds.getResourcePlaybacks(R.raw.lost).size());
		assertTrue(tap(10, 10));
		transition();
		assertSame(menu(), mSwitcher.getCurrentScreen());
		// Losing completes nothing: puzzle 0 is still the next one, and a replay takes touches
		// again.
		assertTrue(itemShows(0, NEXT, 5, 40));
		tapItem(0);
		transition();
		assertTrue(tapEmptySpot());
		assertTrue(mSounds.wasResourcePlayed(R.raw.wrong));
	}

	@Test
	public void progressIsThereInTheNextLaunch() {
		final ActivityController<MyFirstDifferencesActivity> first = launch();
		toMenu();
		tapDifficulty(2);
		tapItem(0);
		transition();
		findAll(0);
		first.pause().stop().destroy();
		launch();
		toMenu();
		assertTrue(itemShows(0, 0xE53935, 64, 64));
		assertTrue(itemShows(1, NEXT, 5, 40));
	}

	@Test
	public void pauseFreezesTheMusicAndTheTimerAndResumeRestartsBoth() {
		final ActivityController<MyFirstDifferencesActivity> c = launch();
		toMenu();
		tapDifficulty(2);
		tapItem(0);
		transition();
		c.pause();
		assertFalse(music().isPlaying());
		// The 100 s spent paused don't count: the loss comes only between 60 and 75 s after
		// resume.
		advance(100000);
		frame();
		c.resume();
		assertTrue(music().isPlaying());
		advance(60000);
		frame();
		assertFalse(mSounds.wasResourcePlayed(R.raw.lost));
		advance(15000);
		frame();
		assertTrue(mSounds.wasResourcePlayed(R.raw.lost));
	}

	@Test
	public void theSoundItemMutesAndUnmutes() {
		launch();
		choose(R.id.sound);
		assertFalse(music().isPlaying());
		toMenu();
		tapItem(0);
		transition();
		assertTrue(tapEmptySpot());
		assertFalse(mSounds.wasResourcePlayed(R.raw.wrong));
		choose(R.id.sound);
		assertTrue(music().isPlaying());
	}

	@Test
	public void startOverPutsTheCursorBackOnTheFirstPuzzle() {
		seedCompleted(0, 1);
		launch();
		toMenu();
		assertTrue(itemShows(1, NEXT, 5, 40));
		// Start over moves the next puzzle back to 0 at once, and one frame is enough to show it.
		choose(R.id.start_over);
		frame();
		assertTrue(itemShows(0, NEXT, 5, 40));
		assertTrue(itemShows(1, UNAVAILABLE, 5, 40));
	}

	@Test
	public void quittingStopsTheDrawingAndUnbindsBilling() {
		final ActivityController<MyFirstDifferencesActivity> c = launch();
		final Thread drawing = ReflectionHelpers.getField(mSwitcher, "mThread");
		c.pause().stop().destroy();
		// Destroy ends the drawing thread and unbinds the billing connection exactly once.
		assertFalse(drawing.isAlive());
		assertEquals(1, shadowOf(mApp).getUnboundServiceConnections().size());
	}
}
