/*
 * Runs the splash screen through its whole lifecycle. It records the first launch, fills the diary
 * database and starts the lock screen after one second. With no password set, the lock screen goes
 * straight on to the diary list.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;

import com.nortaro.cache.DiaryDao;

import org.junit.Test;
import org.robolectric.Robolectric;

public class LaunchTest extends AppTestBase {

	@Test
	public void splashRecordsLaunchCopiesDatabaseAndOpensLockScreenAfterASecond() {
		FlashActivity flash = Robolectric.buildActivity(FlashActivity.class).setup().get();
		assertEquals(1, flash.getSharedPreferences("apprater", 0).getLong("launch_count", 0));
		assertFalse(new DiaryDao(flash).getCategories().isEmpty());

		// Nothing is started at 900 ms; the next 100 ms reaches the one-second mark.
		idleFor(900);
		assertNull(shadowOf(flash).getNextStartedActivity());
		idleFor(100);
		Activity lock = follow(flash, LockScreenActivity.class);
		assertTrue(flash.isFinishing());

		// No password asked: the lock screen opens the list at once.
		follow(lock, ListDiaryActivity.class);
		assertTrue(lock.isFinishing());
	}
}
