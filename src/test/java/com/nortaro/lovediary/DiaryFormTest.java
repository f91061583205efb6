/*
 * Drives CreateEditDiary as a user would, through text fields, the category spinner, the emotion
 * grid, the tag and location screens, the date and time pickers, a gallery picture, Save,
 * Save-and-exit and Back, then checks the toast, the screen started next and the diaries read back
 * through DiaryDao. New diaries start from the list's add button via addFrom; edits open the form
 * with an "ID" extra. The checks take stored diaries newest date first, so index 0 is the latest.
 */
package com.nortaro.lovediary;

import static com.nortaro.lovediary.DiaryListTest.daysAgo;
import static com.nortaro.lovediary.DiaryListTest.select;
import static com.nortaro.lovediary.DiaryListTest.shownDate;
import static com.nortaro.lovediary.DiaryListTest.text;
import static com.nortaro.lovediary.DiaryListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.TimePickerDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaro.cache.DiaryDao;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DiaryFormTest extends AppTestBase {

	/** Presses the list's add button and runs the form it starts, keeping its controller. */
	private ActivityController<CreateEditDiary> addFrom(Activity list) {
		list.findViewById(R.id.btnAddDiary).performClick();
		Intent intent = shadowOf(list).getNextStartedActivity();
		assertEquals(CreateEditDiary.class.getName(), intent.getComponent().getClassName());
		// The add button finishes the list, so the list is seen again only as a newly started one.
		assertTrue(list.isFinishing());
		// Built and set up from the captured intent and kept as a controller, so chooseThrough can
		// pause and resume the form around a sub-screen.
		return Robolectric.buildActivity(CreateEditDiary.class, intent).setup();
	}

	private static void write(Activity form, String title, String note) {
		((EditText) form.findViewById(R.id.editTextNoteTitle)).setText(title);
		((EditText) form.findViewById(R.id.editTextNote)).setText(note);
	}

	private static void pickEmotion(Activity form, int position) {
		form.findViewById(R.id.imageButtonEmotion).performClick();
		// Position and id are passed the same, as in EmotionAdapter; position 3 picks
		// "drawable/smile_4".
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((GridView) dialog.findViewById(R.id.gridviewEmotion)).performItemClick(null, position, position);
	}

	/** Opens the tag or location screen from the form, adds an entry, ticks it and presses OK. */
	private void chooseThrough(ActivityController<CreateEditDiary> form, int row, Class<? extends Activity> screen, String entry) {
		form.get().findViewById(row).performClick();
		// Pausing before the sub-screen and resuming after it mirrors the form going to the
		// background; the choice is checked only after resume.
		form.pause();
		Activity chooser = follow(form.get(), screen);
		((TextView) chooser.findViewById(R.id.txtNewTag)).setText(entry);
		// The row ticked next is the entry just added only while the list starts empty, as it does
		// in each test's new store.
		chooser.findViewById(R.id.btnAddTag).performClick();
		((ListView) chooser.findViewById(R.id.lstTruyenNgan)).performItemClick(null, 0, 0);
		chooser.findViewById(R.id.btnOkTag).performClick();
		assertTrue(chooser.isFinishing());
		form.resume();
	}

	private void pickDate(Activity form, Calendar day) {
		form.findViewById(R.id.buttonNewDate).performClick();
		DatePickerDialog date = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// Calendar's month is zero-based, the same base DatePicker uses, so no conversion is
		// needed.
		date.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		date.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// Runs what the OK click queued before the caller reads the form.
		idle();
	}

	private static List<Diary> stored(Activity activity) {
		return new DiaryDao(activity).getAllDiaries();
	}

	@Test
	public void newDiaryWithEverythingPickedIsStoredAndListedAfterSaveAndExit() {
		ActivityController<CreateEditDiary> controller = addFrom(launch());
		CreateEditDiary form = controller.get();
		write(form, "Picnic", "Sandwiches by the lake");
		((Spinner) form.findViewById(R.id.spinnerCategory)).setSelection(2); // Memories (id 3)
		pickEmotion(form, 3);
		ImageView emotion = form.findViewById(R.id.imageButtonEmotion);
		assertEquals(R.drawable.smile_4, shadowOf(emotion.getDrawable()).getCreatedFromResId());
		chooseThrough(controller, R.id.parentTag, ListTagActivity.class, "beach");
		assertEquals("beach", text(form, R.id.txtTag));
		chooseThrough(controller, R.id.parentLocation, ListLocationActivity.class, "Paris");
		assertEquals("Paris", text(form, R.id.txtLocation));

		form.findViewById(R.id.buttonSaveExit).performClick();
		assertEquals("Diary saved.", ShadowToast.getTextOfLatestToast());
		Activity list = follow(form, ListDiaryActivity.class);
		assertTrue(form.isFinishing());
		assertEquals(Arrays.asList("Picnic"), titles(list));
		Diary diary = stored(list).get(0);
		assertEquals("Sandwiches by the lake", diary.content);
		assertEquals(3, diary.categoryId);
		assertEquals("drawable/smile_4", diary.smile);
		assertEquals("beach", diary.tag);
		assertEquals("Paris", diary.location);
	}

	@Test
	public void saveKeepsTheFormOpenAndClearedForTheNextDiary() {
		CreateEditDiary form = addFrom(launch()).get();
		write(form, "First", "one");
		pickEmotion(form, 5);
		// First gets emotion 6 and a date three days back, so it sorts after Second and keeps
		// "drawable/smile_6" while the cleared form resets to smile_1.
		pickDate(form, daysAgo(3));
		form.findViewById(R.id.buttonSave).performClick();
		assertEquals("Diary saved.", ShadowToast.getTextOfLatestToast());
		assertFalse(form.isFinishing());
		// Save alone starts nothing and leaves the form open.
		assertNull(shadowOf(form).getNextStartedActivity());
		assertEquals("", text(form, R.id.editTextNoteTitle));
		assertEquals("", text(form, R.id.editTextNote));

		write(form, "Second", "two");
		// Read before Save-and-exit so it can be matched against the date Second is stored with.
		String dateShown = text(form, R.id.buttonNewDate);
		form.findViewById(R.id.buttonSaveExit).performClick();
		assertEquals(Arrays.asList("Second", "First"), titles(follow(form, ListDiaryActivity.class)));
		Diary second = stored(form).get(0);
		assertEquals("drawable/smile_1", second.smile); // the emotion was cleared too
		assertEquals("drawable/smile_6", stored(form).get(1).smile);
		// The cleared form shows the date the next diary is stored with.
		assertEquals("date shown for the next diary", shownDate(second.calendar), dateShown);
	}

	@Test
	public void dateAndTimePickersSetTheDateShownAndStored() {
		CreateEditDiary form = addFrom(launch()).get();
		write(form, "Valentine", "");
		Calendar picked = Calendar.getInstance();
		// clear zeroes seconds and milliseconds, so picked's milliseconds divided by 1000 equal
		// the stored seconds exactly.
		picked.clear();
		picked.set(2020, Calendar.FEBRUARY, 14, 21, 30);
		pickDate(form, picked);
		form.findViewById(R.id.buttonNewTime).performClick();
		TimePickerDialog time = (TimePickerDialog) ShadowDialog.getLatestDialog();
		// The same 21:30 as in picked, so date and time picks together give the moment picked
		// holds.
		time.updateTime(21, 30);
		time.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();

		assertEquals(android.text.format.DateFormat.getTimeFormat(form).format(picked.getTime()), text(form, R.id.buttonNewTime));
		form.findViewById(R.id.buttonSaveExit).performClick();
		assertEquals(picked.getTimeInMillis() / 1000, stored(form).get(0).date);
		// After a pick the label keeps the month first, as when the form opened.
		assertEquals("2/14/2020", text(form, R.id.buttonNewDate));
	}

	@Test
	public void backWithChangesAsksNoLeavesWithoutSavingYesSaves() {
		CreateEditDiary form = addFrom(launch()).get();
		pickEmotion(form, 2);
		// Back as a device sends it, down then up: the form stays behind the question.
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		form.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to save before return to homepage?", shadowOf(ask).getMessage().toString());
		assertNull(shadowOf(form).getNextStartedActivity());
		assertFalse(form.isFinishing());
		// No: nothing is stored and the list opens empty.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		Activity list = follow(form, ListDiaryActivity.class);
		assertTrue(titles(list).isEmpty());
		// A second form from the new list; this time the Back press is a single onKeyDown call and
		// Yes saves the typed diary.
		form = addFrom(list).get();
		write(form, "Unsaved", "note");
		pressBack(form);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals(Arrays.asList("Unsaved"), titles(follow(form, ListDiaryActivity.class)));
		assertTrue(form.isFinishing());
	}

	@Test
	public void galleryPictureThatHasNoMediaRowIsReadFromItsAddress() throws Exception {
		CreateEditDiary form = addFrom(launch()).get();
		File picture = new File(Environment.getExternalStorageDirectory(), "beach.png");
		// A real picture is put at the path the address will name, copied from the app's dot.png
		// drawable.
		Files.copy(Paths.get("src/main/res/drawable/dot.png"), picture.toPath());
		// A provider that knows no media row for the picked address.
		ShadowContentResolver.registerProviderInternal("files.example", new ContentProvider() {
			public boolean onCreate() { return true; }
			public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) { return new MatrixCursor(columns); }
			public String getType(Uri uri) { return null; }
			public Uri insert(Uri uri, ContentValues values) { return null; }
			public int delete(Uri uri, String where, String[] args) { return 0; }
			public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
		});
		form.findViewById(R.id.btnIconImg).performClick();
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1); // From SD Card
		Intent asked = shadowOf(form).getNextStartedActivityForResult().intent;
		Uri picked = Uri.parse("content://files.example" + picture.getPath());
		// The picker request is answered with RESULT_OK and the content address, as the gallery
		// would.
		shadowOf(form).receiveResult(asked, Activity.RESULT_OK, new Intent().setData(picked));
		ImageView shown = form.findViewById(R.id.imgDetailMain);
		// Any drawable but the list's default image shows the picture was loaded.
		assertNotEquals(R.drawable.main_image_in_list, shadowOf(shown.getDrawable()).getCreatedFromResId());
		form.findViewById(R.id.buttonSaveExit).performClick();
		// The form stores a path under loveDiary in external storage, named "my_img_" plus the
		// picked file's name.
		assertEquals(Environment.getExternalStorageDirectory() + "/loveDiary/my_img_beach.png", stored(form).get(0).imagePath);
	}

	@Test
	public void onlyAnotherCategoryCountsAsAChange() {
		Activity list = launch();
		insertDiary(list, "Picnic", 1, 3, "", "");
		// insertDiary leaves the id unset, so it is read back from the store for the "ID" extra.
		Intent edit = new Intent(list, CreateEditDiary.class).putExtra("ID", stored(list).get(0).id);
		Activity form = open(edit);
		// Lets everything the opening queued run, so Back sees the form as the user would.
		idle();
		pressBack(form); // the stored category is shown, which is no change
		// No dialog means showing the stored Memories category counted as no change.
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		form = open(edit);
		// Position 0 is a category other than the stored one, which must trigger the question.
		select(form, R.id.spinnerCategory, 0);
		pressBack(form);
		assertEquals("Do you want to save before return to homepage?",
				shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void backWithoutChangesReturnsStraightToTheListWithItsFilter() {
		Activity list = launch();
		// Position 2 of the list's spinner, whose label the returning list must show again as
		// "Date".
		select(list, R.id.spinnerCategory, 2);
		CreateEditDiary form = addFrom(list).get();
		pressBack(form);
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		Activity again = follow(form, ListDiaryActivity.class);
		assertEquals("Date", text(again, R.id.txtCategory));
		assertEquals(text(list, R.id.txtDateFrom), text(again, R.id.txtDateFrom));
		// Back without changes stores nothing.
		assertTrue(stored(form).isEmpty());
	}
}
