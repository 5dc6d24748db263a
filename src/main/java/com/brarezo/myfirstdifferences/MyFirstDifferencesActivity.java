/*
 * Builds the game's four screens on one ScreenSwitcher and connects them with listeners. Start on
 * the intro leads to the menu, and a menu item loads that puzzle into the game screen at the
 * menu's difficulty. A finished game records progress and shows the end popup, whose button
 * returns to the menu. Progress lives in the Activity's private preferences: it is read once at
 * creation and saved on each win. The purchase helper unlocks the menu through its entitlement
 * callback, and lifecycle calls pass pause, resume and teardown on to the sound, game, billing and
 * switcher.
 */
package com.brarezo.myfirstdifferences;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;

/**
 * Creates the screens on one ScreenSwitcher and joins them: intro, menu, game and the end popup
 */
public class MyFirstDifferencesActivity extends Activity {
	private static final String TAG = "MyFirstDifferences";
	private static final String FULL_GAME_PRODUCT_ID = "full_game";
	private static final String MORE_GAMES_URI = "market://search?q=pub:Brarezo";
	/**
	 * These constants are positions in mScreens as filled below: 0 intro, 1 menu, 2 game, 3 popup.
	 */
	private static final int MENU_SCREEN = 1;
	private static final int GAME_SCREEN = 2;

	private ScreenSwitcher mSwitcher;
	private MenuScreen mMenu;
	private DifferencesScreen mGame;
	private GoogleInApp mInApp;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		SoundManager.init(this);
		mInApp = new GoogleInApp(this) {
			@Override
			protected void onEntitlementChanged(boolean entitled) {
				mMenu.setLocked(!entitled);
			}
		};
		try {
			mSwitcher = new ScreenSwitcher(this);
			final IntroScreen intro = new IntroScreen(mSwitcher);
			mMenu = new MenuScreen(mSwitcher);
			mGame = new DifferencesScreen(mSwitcher);
			final EndgamePopup popup = new EndgamePopup(mSwitcher);
			mSwitcher.mScreens = new Screen[] { intro, mMenu, mGame, popup };

			intro.setListener(new IntroScreen.ButtonClickedListener() {
				@Override
				public void onButtonClicked() {
					mSwitcher.switchScreen(MENU_SCREEN);
				}
			});
			mMenu.setListener(new MenuScreen.MenuListener() {
				@Override
				public void onMenuItemActivated(int idx) {
					// A negative index stands for the more-games item, which opens the store only
					// when the build enables it.
					if (idx >= 0) {
						mGame.setPuzzle(idx, mMenu.getDifficulty());
						mSwitcher.switchScreen(GAME_SCREEN);
					} else if (BuildConfig.MORE_GAMES) {
						startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(MORE_GAMES_URI)));
					}
				}

				@Override
				public void onLockedContentPressed() {
					if (mInApp.isPurchaseSupported()) {
						mInApp.requestPurchase(FULL_GAME_PRODUCT_ID);
					}
				}
			});
			mGame.setListener(new DifferencesScreen.StatusListener() {
				@Override
				public void onCompleted(boolean success) {
					if (success) {
						mMenu.setCompleted(mGame.getPuzzleID());
						// Saved on every win, not at pause, so that a later launch restores the
						// completed puzzle.
						mMenu.saveState(getPreferences(MODE_PRIVATE));
						popup.displayWon();
					} else {
						popup.displayLost();
					}
					mGame.m_popup = popup;
				}

				@Override
				public void onBackPressed() {
					mSwitcher.switchScreen(MENU_SCREEN);
				}
			});
			popup.setListener(new EndgamePopup.PopupListener() {
				@Override
				public void onButtonClicked() {
					mGame.m_popup = null;
					mSwitcher.switchScreen(MENU_SCREEN);
				}
			});
			// Locked first, then restored, so the menu starts locked until the billing callback
			// reports entitlement.
			mMenu.setLocked(true);
			mMenu.restoreState(getPreferences(MODE_PRIVATE));
		} catch (Exception e) {
			Log.e(TAG, "Error creating the screens", e);
		}
		setContentView(mSwitcher);
	}

	@Override
	protected void onPause() {
		super.onPause();
		SoundManager.pauseMusic();
		mGame.pause();
	}

	@Override
	protected void onResume() {
		super.onResume();
		SoundManager.resumeMusic();
		mGame.resume();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every result is passed on unfiltered, which is how the purchase screen's answer reaches
		// GoogleInApp.
		mInApp.handleActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onDestroy() {
		// Billing and the switcher's resources are released before the platform tears down the
		// Activity.
		mInApp.destroy();
		mSwitcher.release();
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.options, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.sound:
			if (SoundManager.isMuted()) {
				SoundManager.unmute();
			} else {
				SoundManager.mute();
			}
			return true;
		case R.id.start_over:
			mMenu.reset();
			return true;
		default:
			return super.onOptionsItemSelected(item);
		}
	}
}
