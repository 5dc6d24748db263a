/*
 * Keeps all app audio in static state: a SoundPool for short effects, one MediaPlayer for
 * background music, and flags for mute and audio focus. init must run before load, play or mute
 * because it creates the pool. Music moves through prepareMusic (create), resumeMusic (start when
 * focus is held and sound is not muted), and stopMusic (stop and release). mute pauses the music
 * and records that it did so, letting unmute restart only music that mute itself paused.
 */
package com.brarezo.myfirstdifferences;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

public class SoundManager {

	private static boolean m_init = false;
	private static SoundPool m_pool;
	private static AudioManager m_manager;
	private static boolean m_hasAudioFocus;
	private static boolean mMute;
	private static int mLastStreamID;
	private static MediaPlayer mCurMusic;
	private static boolean mMusicPaused;

	@TargetApi(8)
	public static void init(Activity context) {
		// The volume stream is set on every call, while the pool, manager and focus request are
		// created only on the first call.
		context.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		if (!m_init) {
			m_init = true;
			m_pool = new SoundPool(4, AudioManager.STREAM_MUSIC, 0);
			m_manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
			try {
				// throws on platforms without audio focus support
				AudioManager.class.getMethod("requestAudioFocus",
						AudioManager.OnAudioFocusChangeListener.class,
						Integer.TYPE,
						Integer.TYPE);
				m_hasAudioFocus = m_manager.requestAudioFocus(
						new AudioManager.OnAudioFocusChangeListener() {
							public void onAudioFocusChange(int focusChange) {
								Log.d("AUDIOFOCUS", "Focus changed " + focusChange);
								// Gain constants are positive and loss constants negative, so any
								// loss clears the flag and blocks resumeMusic.
								m_hasAudioFocus = focusChange > 0;
							}
						},
						AudioManager.STREAM_MUSIC,
						AudioManager.AUDIOFOCUS_GAIN
				) == AudioManager.AUDIOFOCUS_REQUEST_GRANTED;
				Log.d("AUDIOFOCUS", "Request " + m_hasAudioFocus);
			} catch (Throwable t) {
				// ignore exception
				m_hasAudioFocus = true;
			}
		}
		SoundManager.stopMusic();
		mMute = false;
	}

	public static int load(Context context, int resId) {
		return m_pool.load(context, resId, 1);
	}

	public static void unload(int soundId) {
		m_pool.unload(soundId);
	}

	public static void play(int soundId) {
		if (!mMute)
			mLastStreamID = m_pool.play(soundId, 1.0f, 1.0f, 1, 0, 1.0f);
	}

	public static void prepareMusic(Context context, int resId) {
		prepareMusic(context, resId, false);
	}

	public static void prepareMusic(Context context, int resId, boolean loop) {
		try {
			// Only one music player exists at a time; any previous one is stopped and released
			// first.
			if (mCurMusic != null) {
				stopMusic();
			}
			mMusicPaused = false;
			mCurMusic = MediaPlayer.create(context, resId);
			mCurMusic.setLooping(loop);
		} catch (Exception ex) {
			Log.e("SoundManager", "Error starting BGM", ex);
		}
	}

	public static void resumeMusic() {
		try {
			if (m_hasAudioFocus && mCurMusic != null && !mCurMusic.isPlaying()) {

				// While muted, music is not started but is marked paused so unmute starts it
				// later.
				if(mMute) {
					mMusicPaused = true;
				} else {
					mCurMusic.start();
				}
			}

		} catch (Exception ex) {
			Log.e("SoundManager", "Error starting BGM", ex);
		}
	}

	public static void playMusic(Context context, int resId) {
		prepareMusic(context, resId);
		resumeMusic();
	}


	public static void playMusic(Context context, int resId, boolean loop) {
		prepareMusic(context, resId, loop);
		resumeMusic();
	}

	public static boolean pauseMusic() {
		try {
			if (mCurMusic != null && mCurMusic.isPlaying()) {
				mCurMusic.pause();
				return true;
			}
		} catch (Exception ex) {
			Log.e("SoundManager", "Error pausing BGM", ex);
		}

		return false;
	}

	public static void stopMusic() {
		if (mCurMusic != null) {
			try {
				mCurMusic.stop();
			} catch (Exception ex) {
				Log.e("SoundManager", "Error stopping BGM", ex);
			}
			try {
				mCurMusic.release();
			} catch (Exception ex) {
				Log.e("SoundManager", "Error releasing BGM", ex);
			}
			mCurMusic = null;
		}
	}

	public static boolean isMuted() {
		return mMute;
	}

	public static void mute() {
		// The OR keeps the flag true if music was already paused by an earlier mute, since
		// pauseMusic then returns false.
		mMusicPaused |= pauseMusic();
		m_pool.stop(mLastStreamID);
		mMute = true;
	}

	public static void unmute() {
		mMute = false;

		// Only music paused by mute or held back by resumeMusic while muted is resumed here.
		if(mMusicPaused) {
			resumeMusic();
			mMusicPaused = false;
		}
	}
}
