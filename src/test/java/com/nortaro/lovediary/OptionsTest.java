/*
 * Tests the options screen's backup and restore. After a confirmation, backup writes diaries and
 * categories to two files in a loveDiary folder on external storage, and restore reads them back.
 * The stored helper reduces the DAO's state to one string, so a whole snapshot can be compared
 * before and after. Backing out of options returns to the diary list.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Environment;

import com.nortaro.cache.DiaryDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;

public class OptionsTest extends ScreensTestBase {

	Activity openOptions(Activity list) {
		list.findViewById(R.id.btnOption).performClick();
		return follow(list, OptionActivity.class);
	}

	void backup(Activity options) {
		options.findViewById(R.id.btnBackup).performClick();
		// Backup only writes after the confirmation dialog's positive button is pressed.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		idle();
	}

	void restore(Activity options) {
		options.findViewById(R.id.btnRestore).performClick();
		idle();
	}

	/** Stored diaries as "title@date" and category names, in the DAO's order. */
	String stored(Activity activity) {
		DiaryDao dao = new DiaryDao(activity);
		StringBuilder text = new StringBuilder();
		// The expected string shows diaries newest first and categories by name.
		for (Diary diary : dao.getAllDiaries())
			text.append(diary.title).append('@').append(diary.date).append(' ');
		for (Category category : dao.getCategories())
			text.append(category.name).append(' ');
		return text.toString().trim();
	}

	@Test
	public void restoreBringsBackWhatBackupSavedOnce() {
		Activity list = launch();
		Diary picnic = insertDiary(list, "Picnic", 3, 1, "Park", "sun");
		Diary dinner = insertDiary(list, "Dinner", 1, 2, "", "");
		Category garden = new Category();
		// One above the largest id, so the new category does not collide with the existing ones.
		garden.id = new DiaryDao(list).getMaxCategoryId() + 1;
		garden.name = "Garden";
		new DiaryDao(list).insertCategory(garden);
		String before = stored(list);
		assertEquals("Dinner@" + dinner.date + " Picnic@" + picnic.date
				+ " Anniversary Date Garden Memories", before);

		Activity options = openOptions(list);
		backup(options);
		File folder = new File(Environment.getExternalStorageDirectory(), "loveDiary");
		assertTrue(new File(folder, "diaries.data").length() > 0);
		assertTrue(new File(folder, "categories.data").length() > 0);
		assertEquals("Backup your diaries successfully! All saved data located at folder:" + folder,
				ShadowToast.getTextOfLatestToast());

		DiaryDao dao = new DiaryDao(options);
		dao.deleteDiary(dao.getAllDiaries().get(1)); // Picnic, the older
		// A disabled category no longer appears in getCategories.
		dao.disableCategory(garden);
		assertEquals("Dinner@" + dinner.date + " Anniversary Date Memories", stored(options));

		restore(options);
		assertEquals("Restores data successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals(before, stored(options));
		// A second restore leaves the same snapshot, so restoring does not add duplicates.
		restore(options);
		assertEquals(before, stored(options));
	}

	@Test
	public void failedBackupIsToldAndRestoreWithoutBackupAddsNothing() {
		Activity list = launch();
		insertDiary(list, "Picnic", 3, 1, "Park", "sun");
		String before = stored(list);
		Activity options = openOptions(list);
		// No loveDiary folder: nothing can be written.
		new File(Environment.getExternalStorageDirectory(), "loveDiary").delete();
		backup(options);
		assertEquals("Error: can not backup data. Please contact us via email:support@diary.example",
				ShadowToast.getTextOfLatestToast());
		// Restoring after the failed backup leaves the stored diaries and categories unchanged.
		restore(options);
		assertEquals(before, stored(options));
	}

	@Test
	public void backReturnsToTheDiaryList() {
		Activity options = openOptions(launch());
		pressBack(options);
		assertTrue(options.isFinishing());
		// follow expects the next started activity to be the diary list.
		follow(options, ListDiaryActivity.class);
	}
}
