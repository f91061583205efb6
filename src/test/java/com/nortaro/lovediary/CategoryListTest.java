/*
 * Works the category screen reached from the diary list through Options, checking after each add,
 * rename or delete the toast, the names shown and the names read back from the database. A fresh
 * store holds Anniversary, Date and Memories in that order, and in the shown names a tapped
 * category carries a trailing "*". The dialog helpers take the latest dialog, so each must run
 * straight after the click that opens it.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.widget.EditText;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DiaryDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

public class CategoryListTest extends ScreensTestBase {

	/** The category screen from the list's option button, then Options' edit-category button. */
	Activity openCategories() {
		Activity list = launch();
		// Each follow asserts which class was started, so a change in this route fails here rather
		// than in a later check.
		list.findViewById(R.id.btnOption).performClick();
		Activity options = follow(list, OptionActivity.class);
		options.findViewById(R.id.btnEditCategory).performClick();
		return follow(options, ListCategoryActivity.class);
	}

	static void add(Activity categories, String name) {
		add(categories, R.id.txtNewCategory, R.id.btnAddCategory, name);
	}

	/** Edit opens the rename dialog (so the latest one): types a name, OK; returns what it showed. */
	String rename(Activity categories, String name) {
		categories.findViewById(R.id.btnEditCategory).performClick();
		// Relies on Edit having just opened the dialog; with nothing selected Edit only shows a
		// toast and this would pick up an older dialog.
		Dialog dialog = ShadowDialog.getLatestDialog();
		EditText field = dialog.findViewById(R.id.txtCategory);
		String shown = field.getText().toString();
		field.setText(name);
		dialog.findViewById(R.id.btnOk).performClick();
		return shown;
	}

	void deleteAndConfirm(Activity categories) {
		categories.findViewById(R.id.btnDeleteCategory).performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Runs what the Yes click queued on the main looper before the caller reads toasts and
		// rows.
		idle();
	}

	String stored(Activity activity) {
		// Read from the DAO, not the screen, so a row shown but never stored, or stored but not
		// shown, fails one of the paired checks.
		return String.join(" ", AppUtils.getCategoryNames(new DiaryDao(activity).getCategories()));
	}

	@Test
	public void addRenameAndDeleteAreShownAndStored() {
		Activity categories = openCategories();
		add(categories, "Travel");
		assertEquals("Save new Love Category successfully", ShadowToast.getTextOfLatestToast());
		// The new name comes after the three defaults, on screen and in the store.
		assertEquals("Anniversary Date Memories Travel", rows(categories));
		assertEquals("Anniversary Date Memories Travel", stored(categories));

		tap(categories, "Travel");
		// Only the tapped row is marked; rename then shows the old name in its field.
		assertEquals("Anniversary Date Memories Travel*", rows(categories));
		assertEquals("Travel", rename(categories, "Trips"));
		assertEquals("Update category successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals("Anniversary Date Memories Trips", rows(categories));
		assertEquals("Anniversary Date Memories Trips", stored(categories));
		// The old name is no longer selected: Edit asks for a choice again.
		categories.findViewById(R.id.btnEditCategory).performClick();
		assertEquals("Please select one category to update", ShadowToast.getTextOfLatestToast());

		tap(categories, "Date");
		deleteAndConfirm(categories);
		assertEquals("Delete category successfully!", ShadowToast.getTextOfLatestToast());
		assertEquals("Anniversary Memories Trips", rows(categories));
		assertEquals("Anniversary Memories Trips", stored(categories));
	}

	@Test
	public void emptyAndDuplicateNamesAreRefused() {
		Activity categories = openCategories();
		add(categories, "");
		assertEquals("Error: can not insert empty Love Category!", ShadowToast.getTextOfLatestToast());
		add(categories, "Date");
		assertEquals("Existing Love Category. Please choose different name.", ShadowToast.getTextOfLatestToast());
		tap(categories, "Date");
		// An empty rename is refused, and after both refused adds the store still holds only the
		// three defaults.
		rename(categories, "");
		assertEquals("Please input non empty category", ShadowToast.getTextOfLatestToast());
		assertEquals("Anniversary Date Memories", stored(categories));
	}

	@Test
	public void categoryUsedByADiaryIsNotDeleted() {
		Activity categories = openCategories();
		// Category 2 is Date, the second default, so this diary makes Date a used category; the
		// refusal keeps it ticked on screen.
		insertDiary(categories, "Dinner", 1, 2, "", "");
		tap(categories, "Date");
		deleteAndConfirm(categories);
		assertEquals("Can not delete category because it's used in diaries.", ShadowToast.getTextOfLatestToast());
		assertEquals("Anniversary Date* Memories", rows(categories));
		assertEquals("Anniversary Date Memories", stored(categories));
	}

	@Test
	public void renameAndDeleteWithoutSelectionAreTold() {
		Activity categories = openCategories();
		categories.findViewById(R.id.btnEditCategory).performClick();
		assertEquals("Please select one category to update", ShadowToast.getTextOfLatestToast());
		categories.findViewById(R.id.btnDeleteCategory).performClick();
		assertEquals("Please choose category to delete", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void deletedCategoryLeavesNothingSelected() {
		Activity categories = openCategories();
		tap(categories, "Date");
		deleteAndConfirm(categories);
		assertEquals("Anniversary Memories", rows(categories));
		// Nothing is ticked now, so Delete must ask for a choice (the app still holds the deleted
		// name: it asks again, and Yes throws IndexOutOfBoundsException).
		categories.findViewById(R.id.btnDeleteCategory).performClick();
		assertEquals("Please choose category to delete", ShadowToast.getTextOfLatestToast());
	}
}
