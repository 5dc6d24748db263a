/*
 * Checks single game rules through the launched Activity. It covers how bonus menu items open, how
 * saved progress is drawn, and that a same-size surface change leaves the intro working. It also
 * checks that music asked for while muted waits for unmute, and how the billing helper reads
 * purchase answers.
 */
package com.brarezo.myfirstdifferences;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Intent;
import android.os.Looper;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Test;
import org.robolectric.Robolectric;

public class GameRulesTest extends GameTestBase {
	@Test
	public void bonusItemsOpenLevelByLevel() {
		// Puzzles 0–9 are seeded with mask 3 and puzzles 10–12 with mask 1, before the owned full
		// game is unlocked from the menu.
		for (int i = 0; i < 10; i++) seedCompleted(i, 3);
		for (int i = 10; i < 13; i++) seedCompleted(i, 1);
		launchOwnedToMenu();
		assertTrue(itemShows(10, 0xAED581, 5, 40));
		assertTrue(itemShows(11, 0xDCE775, 5, 40));
		assertTrue(itemShows(12, 0x26A69A, 5, 40));
	}

	@Test
	public void restoredProgressKeepsEachLevelAndMovesTheCursor() {
		seedCompleted(0, 5);
		seedCompleted(1, 2);
		launch();
		toMenu();
		assertTrue(itemShows(0, 0x43A047, 16, 64));
		assertTrue(itemShows(0, 0xE57373, 40, 64));
		assertTrue(itemShows(0, 0xE53935, 64, 64));
		assertTrue(itemShows(1, 0xFB8C00, 40, 64));
	}

	@Test
	public void aSurfaceOfTheSameSizeKeepsTheIntroAsItIs() {
		launch();
		advance(900);
		// Passes the surface's current size again after the fade-in, and Start must still take the
		// tap.
		mSwitcher.surfaceChanged(mSwitcher.getHolder(), 0, mSwitcher.getWidth(), mSwitcher.getHeight());
		frame();
		assertTrue(tapStart());
	}

	@Test
	public void musicAskedForWhileMutedStartsOnUnmute() {
		launch();
		SoundManager.mute();
		SoundManager.playMusic(mActivity, R.raw.intro);
		assertFalse(music().isPlaying());
		SoundManager.unmute();
		assertTrue(music().isPlaying());
	}

	@Test
	public void billingAnswersAreReadWhateverTheirForm() {
		final TestBilling billing = new TestBilling();
		useBilling(billing);
		final Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
		final List<Boolean> entitled = new ArrayList<>();
		final GoogleInApp inApp = new GoogleInApp(activity) {
			@Override
			protected void onEntitlementChanged(boolean e) {
				entitled.add(e);
			}
		};
		// Lets the service binding finish on the main looper before any request is made.
		shadowOf(Looper.getMainLooper()).idle();
		// A code of 7 stored as a long still counts as already owned: entitlement is reported at
		// once, with no purchase screen.
		billing.mBuyIntent.putLong("RESPONSE_CODE", 7L);
		inApp.requestPurchase("full_game");
		assertEquals(Arrays.asList(true), entitled);

		billing.mBuyIntent.remove("RESPONSE_CODE");
		billing.mBuyIntent.putParcelable("BUY_INTENT",
				PendingIntent.getActivity(activity, 0, new Intent(), PendingIntent.FLAG_IMMUTABLE));
		inApp.requestPurchase("full_game");
		assertEquals(648, shadowOf(activity).getLastIntentSenderRequest().requestCode);
		// A result under a request code other than 648 changes nothing, so the list still holds
		// its one entry.
		inApp.handleActivityResult(1, Activity.RESULT_OK, new Intent());
		assertEquals(Arrays.asList(true), entitled);
	}
}
