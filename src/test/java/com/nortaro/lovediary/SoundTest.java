/*
 * Tests background music by reading SoundManager's private static bgmPlayer through reflection and
 * checking its Robolectric MediaPlayer state. Music counts as playing only when that one player is
 * started and looping. The tests step activities through their lifecycle and show that create and
 * resume each put in a fresh player and end the old one, that pause ends the current one, and that
 * the sound button flips the music and the stored "IsSound" setting.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;

import com.nortaro.cache.SoundManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer.State;

import java.lang.reflect.Field;

public class SoundTest extends AppTestBase {


	/** The background player SoundManager holds (it keeps one at a time). */
	private static MediaPlayer music() throws Exception {
		// The field is private and static, so it is read by reflection with a null target;
		// renaming it makes these tests throw NoSuchFieldException.
		Field field = SoundManager.class.getDeclaredField("bgmPlayer");
		field.setAccessible(true);
		return (MediaPlayer) field.get(null);
	}

	private static boolean playing() throws Exception {
		MediaPlayer player = music();
		// A null player, one not in STARTED state or one that does not loop all count as silent.
		return player != null && shadowOf(player).getState() == State.STARTED && player.isLooping();
	}

	private static int image(View button) {
		return shadowOf(button.getBackground()).getCreatedFromResId();
	}

	private static boolean soundSetting(Activity activity) {
		// True is the default, so a setting never stored counts as sound on.
		return activity.getSharedPreferences("Signature", 0).getBoolean("IsSound", true);
	}

	@Test
	public void listPlaysLoopingMusicUntilItPauses() throws Exception {
		launch();
		ActivityController<ListDiaryActivity> list = Robolectric.buildActivity(ListDiaryActivity.class).setup();
		assertTrue(playing());
		MediaPlayer player = music();
		list.pause();
		// Pausing takes the player to END; resume must then start a new one.
		assertEquals(State.END, shadowOf(player).getState());
		list.resume();
		assertTrue(playing());
	}

	@Test
	public void soundButtonTurnsMusicOffAndOnAndStoresTheChoice() throws Exception {
		Activity list = launch();
		View button = list.findViewById(R.id.btnSound);
		assertEquals(R.drawable.command_music, image(button));

		button.performClick();
		assertEquals(R.drawable.command_music_off, image(button));
		assertFalse(playing());
		assertFalse(soundSetting(list));

		button.performClick();
		assertEquals(R.drawable.command_music, image(button));
		assertTrue(playing());
		assertTrue(soundSetting(list));
	}

	@Test
	public void musicTurnedOffStaysOffOnTheNextLaunch() throws Exception {
		// One tap turns sound off and stores it; the next process still finds it off, on the list
		// and on the form.
		launch().findViewById(R.id.btnSound).performClick();

		newProcess();
		Activity list = launch();
		assertEquals(ListDiaryActivity.class, list.getClass());
		assertEquals(R.drawable.command_music_off, image(list.findViewById(R.id.btnSound)));
		assertFalse(playing());

		// The next form stays silent too.
		list.findViewById(R.id.btnAddDiary).performClick();
		follow(list, CreateEditDiary.class);
		assertFalse(playing());
	}

	@Test
	public void diaryFormStartsMusicOnCreateAndResumeAndReleasesItOnPause() throws Exception {
		Activity list = launch();
		MediaPlayer listMusic = music();
		list.findViewById(R.id.btnAddDiary).performClick();
		Intent toForm = shadowOf(list).getNextStartedActivity();

		// Only create() runs here, to show that creating the form alone replaces the list's player
		// with a new, playing one.
		ActivityController<CreateEditDiary> form = Robolectric.buildActivity(CreateEditDiary.class, toForm).create();
		assertTrue(playing());
		MediaPlayer created = music();
		assertNotSame(listMusic, created);
		assertEquals(State.END, shadowOf(listMusic).getState());

		// Resuming starts yet another player and ends the one made in create.
		form.start().resume();
		assertTrue(playing());
		assertEquals(State.END, shadowOf(created).getState());

		// Read again after resume, since resume put in a different player object.
		MediaPlayer resumed = music();
		form.pause();
		assertEquals(State.END, shadowOf(resumed).getState());
	}
}
