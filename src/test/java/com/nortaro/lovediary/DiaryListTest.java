/*
 * Robolectric tests for the diary list screen. They cover the default thirty-day window shown
 * newest first and what each row shows. They also cover the sort toggle kept in shared
 * preferences, the category and location spinner filters, the date pickers, the search dialog and
 * tapping a row. Each helper that drives a widget lets the main looper run before returning, so
 * the list has reloaded before the next assertion reads it.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.nortaro.cache.DiaryDao;
import com.nortaro.cache.StringListStore;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

public class DiaryListTest extends AppTestBase {

	// Helpers shared with DiaryFormTest and DiaryDetailTest.
	static String text(Activity activity, int id) {
		// Throws ClassCastException if the id names a view that is not a TextView.
		return ((TextView) activity.findViewById(id)).getText().toString();
	}

	static String shownDate(Calendar day) {
		// Calendar months start at 0, so one is added, and nothing is zero-padded: month index 2,
		// day 5 reads "3/5/" followed by the four-digit year.
		return (day.get(Calendar.MONTH) + 1) + "/" + day.get(Calendar.DAY_OF_MONTH) + "/" + day.get(Calendar.YEAR);
	}

	static Calendar daysAgo(int days) {
		// Keeps the current time of day; a negative count gives a day in the future.
		Calendar day = Calendar.getInstance();
		day.add(Calendar.DAY_OF_MONTH, -days);
		return day;
	}

	/** The titles the list's rows show, top to bottom. */
	static List<String> titles(Activity list) {
		ListView rows = list.findViewById(R.id.listViewRecords);
		List<String> titles = new ArrayList<>();
		// Walks the adapter rather than the ListView's children, so rows that were never laid out
		// on screen are counted too.
		for (int i = 0; i < rows.getAdapter().getCount(); i++)
			titles.add(rowText(rows, i, R.id.txtRowTitle));
		return titles;
	}

	private static String rowText(ListView rows, int position, int id) {
		// Passing null as the recycled view makes the adapter bind a fresh row, so the text is
		// read straight from the adapter without the list needing a layout pass.
		return ((TextView) rows.getAdapter().getView(position, null, rows).findViewById(id)).getText().toString();
	}

	static void select(Activity activity, int spinnerId, int position) {
		((Spinner) activity.findViewById(spinnerId)).setSelection(position);
		// Spinner selection callbacks are posted to the main looper; 100 ms of looper time lets
		// them run and the rows reload.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	private ListDiaryActivity newList(Activity from) {
		return (ListDiaryActivity) open(new Intent(from, ListDiaryActivity.class));
	}

	private void pickDate(Activity list, int rowId, Calendar day) {
		// Clicking the date row opens a DatePickerDialog, which the next line takes as the most
		// recent dialog.
		list.findViewById(rowId).performClick();
		DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
		// DatePicker months are zero-based like Calendar's, so the fields pass through unchanged.
		picker.getDatePicker().updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
		// Only the positive button fires the date-set callback that changes the range.
		picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
	}

	private void search(Activity list, String keyword, int tagPosition) {
		list.findViewById(R.id.btnSearch).performClick();
		// The keyword, tag spinner and search button are looked up in the dialog, not the
		// activity, because the dialog has its own button with the same id as the list's.
		Dialog dialog = ShadowDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.txtKeyword)).setText(keyword);
		((Spinner) dialog.findViewById(R.id.spinnerTag)).setSelection(tagPosition);
		dialog.findViewById(R.id.btnSearch).performClick();
		idle();
	}

	@Test
	public void listShowsTheLastThirtyDaysNewestFirstWithTitleDateEmotionAndContent() {
		// Of the five diaries, tomorrow's and the one 31 days old fall outside the default range,
		// while the one exactly 30 days old is kept, so the edge is inclusive.
		Activity first = launch();
		Diary today = insertDiary(first, "Today", 0, 1, "", "");
		insertDiary(first, "A week ago", 7, 2, "", "");
		insertDiary(first, "Thirty-one days ago", 31, 1, "", "");
		insertDiary(first, "Tomorrow", -1, 1, "", "");
		Diary longOne = insertDiary(first, "Thirty days ago, with a title long enough to be cut", 30, 3, "", "");
		ListDiaryActivity list = newList(first);
		assertEquals(Arrays.asList("Today", "A week ago", longOne.title), titles(list));

		ListView rows = list.findViewById(R.id.listViewRecords);
		// The date cell is the short date, a space, then the time in the device's time format.
		assertEquals(shownDate(today.calendar) + " " + android.text.format.DateFormat.getTimeFormat(list).format(today.calendar.getTime()),
				rowText(rows, 0, R.id.txtRowDate));
		assertEquals("Today content", rowText(rows, 0, R.id.txtRowContent));
		ImageView emotion = rows.getAdapter().getView(0, null, rows).findViewById(R.id.imgRowEmotion);
		// getCreatedFromResId shows which drawable resource the row's image was set from.
		assertEquals(R.drawable.smile_2, shadowOf(emotion.getDrawable()).getCreatedFromResId());
		// Content longer than 50 characters is cut with "...".
		assertEquals((longOne.title + " content").substring(0, 50) + "...", rowText(rows, 2, R.id.txtRowContent));
	}

	@Test
	public void sortButtonTogglesToOldestFirstAndANewListRemembersIt() {
		Activity first = launch();
		insertDiary(first, "Newer", 1, 1, "", "");
		insertDiary(first, "Older", 2, 1, "", "");
		ListDiaryActivity list = newList(first);
		// One click switches from the default newest-first to oldest-first.
		list.findViewById(R.id.btnSort).performClick();
		assertEquals(Arrays.asList("Older", "Newer"), titles(list));
		// The direction is stored under "asc" in a private preferences file, which is what the
		// next new list reads.
		assertEquals("asc", list.getSharedPreferences("CurrentSortDirection", 0).getString("sortDirection", null));

		ListDiaryActivity again = newList(list);
		assertEquals(Arrays.asList("Older", "Newer"), titles(again));
		again.findViewById(R.id.btnSort).performClick();
		assertEquals(Arrays.asList("Newer", "Older"), titles(again));
	}

	@Test
	public void categoryAndLocationSpinnersFilterTheRows() {
		Activity first = launch();
		StringListStore.saveStringList(new ArrayList<>(Arrays.asList("Paris", "Rome")), first, "FILE_KEY_LOCATION");
		insertDiary(first, "Paris date", 1, 2, "Paris", "");
		insertDiary(first, "Rome date", 2, 2, "Rome", "");
		insertDiary(first, "Paris anniversary", 3, 1, "Paris", "");
		ListDiaryActivity list = newList(first);

		// Positions: 0 All, then the categories by name: 1 Anniversary, 2 Date, 3 Memories.
		select(list, R.id.spinnerCategory, 2);
		assertEquals("Date", text(list, R.id.txtCategory));
		assertEquals(Arrays.asList("Paris date", "Rome date"), titles(list));

		// Location positions are 0 for All and then the stored list in order, so 2 picks Rome; the
		// category filter stays applied, leaving one row.
		select(list, R.id.spinnerLocation, 2);
		assertEquals("Rome", text(list, R.id.txtLocation));
		assertEquals(Arrays.asList("Rome date"), titles(list));
	}

	@Test
	public void datePickersChangeTheRange() {
		Activity first = launch();
		insertDiary(first, "Today", 0, 1, "", "");
		insertDiary(first, "Forty days ago", 40, 1, "", "");
		ListDiaryActivity list = newList(first);
		// Forty days ago is outside the default thirty-day window.
		assertEquals(Arrays.asList("Today"), titles(list));

		pickDate(list, R.id.parentDateFrom, daysAgo(45));
		assertEquals(shownDate(daysAgo(45)), text(list, R.id.txtDateFrom));
		assertEquals(Arrays.asList("Today", "Forty days ago"), titles(list));

		// Moving the end to yesterday drops today's diary while the start stays 45 days back.
		pickDate(list, R.id.parentDateTo, daysAgo(1));
		assertEquals(shownDate(daysAgo(1)), text(list, R.id.txtDateTo));
		assertEquals(Arrays.asList("Forty days ago"), titles(list));
	}

	@Test
	public void searchFiltersByTitleKeywordAndByTag() {
		Activity first = launch();
		StringListStore.saveStringList(new ArrayList<>(Arrays.asList("home", "work")), first, "FILE_KEY_TAG");
		insertDiary(first, "Dinner at home", 1, 1, "", "home");
		insertDiary(first, "Dinner out", 2, 1, "", "work;travel");
		insertDiary(first, "Meeting", 3, 1, "", "work");
		ListDiaryActivity list = newList(first);

		// The lower-case keyword still matches both titles beginning with "Dinner", so matching
		// ignores case.
		search(list, "dinner", 0);
		assertEquals("2 diary(diaries) found", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Dinner at home", "Dinner out"), titles(list));

		// Tag positions: 0 All, then the stored tags.
		search(list, "", 2);
		assertEquals(Arrays.asList("Dinner out", "Meeting"), titles(list));
	}

	@Test
	public void tappingARowOpensThatDiary() {
		Activity first = launch();
		insertDiary(first, "First", 1, 1, "", "");
		insertDiary(first, "Second", 2, 1, "", "");
		ListDiaryActivity list = newList(first);
		ListView rows = list.findViewById(R.id.listViewRecords);
		// Position 1 is the older diary, because rows are newest first.
		rows.performItemClick(null, 1, rows.getAdapter().getItemId(1));

		Intent detail = shadowOf(list).getNextStartedActivity();
		assertEquals(DetailDiaryActivity.class.getName(), detail.getComponent().getClassName());
		// The extra is read as a long and narrowed to int for the DAO lookup.
		assertEquals("Second", new DiaryDao(list).getDiary((int) detail.getLongExtra("ID", 0)).title);
		assertTrue(list.isFinishing());
	}
}
