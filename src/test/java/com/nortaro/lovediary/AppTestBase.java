package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DiaryDao;
import com.nortaro.cache.SoundManager;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.Calendar;

/**
 * Runs the app the way Android does under Robolectric: the host's part (mounted storage, playable
 * media) and the app's static state as a new process has it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

	@Before
	public void newProcess() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		AppUtils.selectedTags = null;
		AppUtils.selectedLocation = null;
		AppUtils.searchKeyword = null;
		AppUtils.searchTag = null;
		resetStatic(SoundManager.class, "initialized", false);
		resetStatic(SoundManager.class, "context", null);
		SoundManager.soundEnabled = true;
	}

	/**
	 * A loading dialog's ticks come from a real Timer thread and may run after the test, in the
	 * next one, where dismissing a dialog of this one throws. Closed now, that dismiss does nothing.
	 */
	@After
	public void closeDialogs() {
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			dialog.dismiss();
	}

	/** Presses Back on the screen. */
	static void pressBack(Activity screen) {
		screen.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
	}

	static void resetStatic(Class<?> type, String name, Object value) throws Exception {
		Field field = type.getDeclaredField(name);
		field.setAccessible(true);
		field.set(null, value);
	}

	/** Launches FlashActivity, lets the splash's second pass and follows the screens it opens. */
	protected Activity launch() {
		Activity front = Robolectric.buildActivity(FlashActivity.class).setup().get();
		idleFor(1000);
		Intent next;
		while ((next = shadowOf(front).getNextStartedActivity()) != null)
			front = open(next);
		return front;
	}

	/** Opens the activity that from started last, checking its class. */
	@SuppressWarnings("unchecked")
	protected <T extends Activity> T follow(Activity from, Class<T> expected) {
		Intent next = shadowOf(from).getNextStartedActivity();
		assertNotNull("no activity started", next);
		assertEquals(expected.getName(), next.getComponent().getClassName());
		return (T) open(next);
	}

	protected Activity open(Intent intent) {
		try {
			Class<? extends Activity> type = Class.forName(intent.getComponent().getClassName())
					.asSubclass(Activity.class);
			return Robolectric.buildActivity(type, intent).setup().get();
		} catch (ClassNotFoundException e) {
			throw new AssertionError(e);
		}
	}

	protected void idleFor(long millis) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
	}

	protected void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** Stores a diary through the app's DAO, daysAgo days before now. */
	protected Diary insertDiary(Activity activity, String title, int daysAgo, int categoryId, String location, String tag) {
		Diary diary = new Diary();
		diary.calendar = Calendar.getInstance();
		diary.calendar.add(Calendar.DAY_OF_MONTH, -daysAgo);
		diary.title = title;
		diary.content = title + " content";
		diary.categoryId = categoryId;
		diary.smile = "drawable/smile_2";
		diary.location = location;
		diary.tag = tag;
		diary.imagePath = "";
		new DiaryDao(activity).insertDiary(diary);
		return diary;
	}
}
