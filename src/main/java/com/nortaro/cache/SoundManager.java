/*
 * Holds app-wide sound state in static fields: the on/off flag, persisted as "IsSound" in the
 * private "Signature" preferences, and a single looping background player. init stores the context
 * and loads the flag only on its first call, and setSoundEnabled writes changes straight back to
 * preferences. playBackground swaps in a randomly chosen track only while sound is enabled.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.media.MediaPlayer;

import com.nortaro.lovediary.R;

import java.util.Random;

/**
 * Quan ly am thanh trong ung dung
 * 
 */
public class SoundManager {
	private static SoundManager instance;
	private static AudioManager audioManager;
	public static boolean soundEnabled = true;
	private static Context context;
	private static boolean initialized = false;
	private static MediaPlayer bgmPlayer = null;
	
	private SoundManager() {

	}

	
	/**
	 * Lazily creates the one instance under the class lock. Every other member is static and does
	 * not need it.
	 */
	public static synchronized SoundManager getInstance() {
		if (SoundManager.instance == null) {
			SoundManager.instance = new SoundManager();
		}
		return SoundManager.instance;
	}


	public static void playBackground(Activity activity) {
		if(soundEnabled) {
			// Releases any earlier player so only one track plays at a time.
			if(bgmPlayer != null)
				bgmPlayer.release();
			// nextInt(6) yields 0..5, giving each of the six tracks a 1 in 6 chance.
			int nextval = new Random().nextInt(6);

			if(nextval == 0) {
				bgmPlayer = MediaPlayer.create(activity, R.raw.background1);
			} else if(nextval == 1) {
				bgmPlayer = MediaPlayer.create(activity, R.raw.background4);
			} else if(nextval == 2) {
				bgmPlayer = MediaPlayer.create(activity, R.raw.background5);
			} else if(nextval == 3) {
				bgmPlayer = MediaPlayer.create(activity, R.raw.background6);
			} else if(nextval == 4) {
				bgmPlayer = MediaPlayer.create(activity, R.raw.background7);
			} else {
				bgmPlayer = MediaPlayer.create(activity, R.raw.background8);
			}
			bgmPlayer.setLooping(true);
			bgmPlayer.start();
		}
	}
	
	/**
	 * Releases the player but leaves the field pointing at it. playBackground releases that same
	 * object again before replacing it.
	 */
	public static void stopBackground() {
		if(bgmPlayer != null)
		bgmPlayer.release();
	}

	/**
	 * Context and audio manager are replaced on every call. The saved flag is loaded only once, so
	 * later calls keep any value set through setSoundEnabled.
	 */
	public static void init(Context cxt) {
		context = cxt;
		audioManager = (AudioManager) context
				.getSystemService(Context.AUDIO_SERVICE);
		if (!initialized) {
			loadSoundSetting();
			initialized = true;
		}
	}
	
	private static void loadSoundSetting() {
		SharedPreferences pref = context.getSharedPreferences("Signature", Context.MODE_PRIVATE);
		boolean isSound = pref.getBoolean("IsSound", true);
		soundEnabled = isSound;
	}
	
	/**
	 * Adopts cxt only when no context is stored yet. commit writes synchronously before returning.
	 */
	public static void setSoundEnabled(Context cxt, boolean enabled) {
		if(context == null) {
			context = cxt;
		}
		soundEnabled = enabled;
		SharedPreferences pref = context.getSharedPreferences("Signature", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = pref.edit();
		editor.putBoolean("IsSound", enabled);
		editor.commit();
	}
}
