/*
 * Opens a stored diary's detail screen from a category-filtered list and checks what it shows and
 * what its menu does: delete behind a question, share to the clipboard and a chooser, edit through
 * CreateEditDiary, and Back. openPicnic sets the fields picnic and list that later checks compare
 * against, so each test calls it first. Menu items go straight to onOptionsItemSelected as
 * RoboMenuItem objects, without an inflated menu.
 */
package com.nortaro.lovediary;

import static com.nortaro.lovediary.DiaryListTest.select;
import static com.nortaro.lovediary.DiaryListTest.shownDate;
import static com.nortaro.lovediary.DiaryListTest.text;
import static com.nortaro.lovediary.DiaryListTest.titles;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.nortaro.cache.DiaryDao;

import org.junit.Test;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class DiaryDetailTest extends AppTestBase {

	private Diary picnic;
	private Activity list;

	/** Stores two diaries, filters the list to Memories (position 3) and taps its one row. */
	private DetailDiaryActivity openPicnic() {
		Activity first = launch();
		// Picnic is two days old in Memories and Other one day old in category 1, so the Memories
		// filter leaves Picnic as the single row.
		picnic = insertDiary(first, "Picnic", 2, 3, "Paris", "beach;sun");
		insertDiary(first, "Other", 1, 1, "", "");
		// A new list is opened after the inserts so that it loads them.
		list = open(new Intent(first, ListDiaryActivity.class));
		select(list, R.id.spinnerCategory, 3);
		ListView rows = list.findViewById(R.id.listViewRecords);
		// insertDiary leaves id unset and the DAO assigns it, so it is read from the adapter and
		// kept for getDiary later.
		picnic.id = (int) rows.getAdapter().getItemId(0);
		// Passes the same id the adapter reports, as a real row click would.
		rows.performItemClick(null, 0, picnic.id);
		return follow(list, DetailDiaryActivity.class);
	}

	private static void assertStoredTitles(Activity activity, String... titles) {
		List<String> stored = new ArrayList<>();
		for (Diary diary : new DiaryDao(activity).getAllDiaries())
			stored.add(diary.title);
		assertEquals(Arrays.asList(titles), stored);
	}

	@Test
	public void detailShowsTheDiary() {
		DetailDiaryActivity detail = openPicnic();
		assertEquals("Picnic", text(detail, R.id.txtDiaryTitle));
		assertEquals("Picnic content", text(detail, R.id.txtDiaryContent));
		assertEquals("Memories", text(detail, R.id.txtDiaryCategory));
		assertEquals(shownDate(picnic.calendar), text(detail, R.id.txtDiaryDate));
		// The time uses the device's time format; trim drops the spacing around it in the label.
		assertEquals(android.text.format.DateFormat.getTimeFormat(detail).format(picnic.calendar.getTime()),
				text(detail, R.id.TopTextViewShowRecordTime).trim());
		ImageView emotion = detail.findViewById(R.id.imgEmotionIcon);
		// The emotion is checked by the resource its drawable was created from, smile_2 as
		// insertDiary stores.
		assertEquals(R.drawable.smile_2, shadowOf(emotion.getDrawable()).getCreatedFromResId());
		assertEquals("beach;sun", text(detail, R.id.txtTag));
		assertEquals("Paris", text(detail, R.id.txtLocation));
	}

	@Test
	public void deleteAsksAndOnlyAgreeDeletesThenReturnsToTheFilteredList() {
		DetailDiaryActivity detail = openPicnic();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuDelete));
		AlertDialog ask = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Do you want to delete this diary?", shadowOf(ask).getMessage().toString());
		// No comes first: nothing starts and both diaries stay, listed by the DAO as Other then
		// Picnic.
		ask.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
		idle();
		assertNull(shadowOf(detail).getNextStartedActivity());
		assertStoredTitles(detail, "Other", "Picnic");

		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuDelete));
		// Yes deletes, finishes the detail and reopens the list still filtered to Memories, now
		// empty.
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		idle();
		assertEquals("Diary deleted.", ShadowToast.getTextOfLatestToast());
		assertStoredTitles(detail, "Other");
		Activity again = follow(detail, ListDiaryActivity.class);
		assertTrue(detail.isFinishing());
		assertEquals("Memories", text(again, R.id.txtCategory));
		assertTrue(titles(again).isEmpty());
	}

	@Test
	public void shareCopiesTheDiaryAndOffersAShareChooser() {
		DetailDiaryActivity detail = openPicnic();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuShare));
		// Title, then labelled category, location and tag, then the content, joined by CRLF; the
		// clipboard text and the share intent's EXTRA_TEXT must both equal it.
		String expected = "Picnic\r\nLove category:Memories\r\nLocation:Paris\r\nTag:beach;sun\r\nPicnic content";
		ClipboardManager clipboard = (ClipboardManager) detail.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(expected, clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals("Diary copied to the clipboard.", ShadowToast.getTextOfLatestToast());

		Intent chooser = shadowOf(detail).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		// The chooser carries the ACTION_SEND intent under EXTRA_INTENT.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals(expected, send.getStringExtra(Intent.EXTRA_TEXT));
	}

	@Test
	public void editShowsTheStoredDiaryAndUpdatesIt() {
		DetailDiaryActivity detail = openPicnic();
		detail.onOptionsItemSelected(new RoboMenuItem(R.id.menuEdit));
		CreateEditDiary form = follow(detail, CreateEditDiary.class);
		assertEquals("Picnic", text(form, R.id.editTextNoteTitle));
		assertEquals("Picnic content", text(form, R.id.editTextNote));
		assertEquals("Memories", text(form, R.id.txtDiaryCategory));
		assertEquals("beach;sun", text(form, R.id.txtTag));
		assertEquals("Paris", text(form, R.id.txtLocation));
		ImageView emotion = form.findViewById(R.id.imageButtonEmotion);
		assertEquals(R.drawable.smile_2, shadowOf(emotion.getDrawable()).getCreatedFromResId());

		((EditText) form.findViewById(R.id.editTextNoteTitle)).setText("Picnic at noon");
		((EditText) form.findViewById(R.id.editTextNote)).setText("Rain later");
		form.findViewById(R.id.buttonSaveExit).performClick();
		assertEquals("Diary updated.", ShadowToast.getTextOfLatestToast());
		assertEquals(Arrays.asList("Picnic at noon"), titles(follow(form, ListDiaryActivity.class)));
		assertStoredTitles(form, "Other", "Picnic at noon");
		// The form changed only title and content, so the other fields must come back as stored.
		Diary stored = new DiaryDao(form).getDiary(picnic.id);
		assertEquals("Rain later", stored.content);
		assertEquals(3, stored.categoryId);
		assertEquals("beach;sun", stored.tag);
		assertEquals("Paris", stored.location);
		assertEquals("emotion kept", "drawable/smile_2", stored.smile);
	}

	@Test
	public void backReturnsToTheListWithItsFilter() {
		DetailDiaryActivity detail = openPicnic();
		pressBack(detail);
		Intent back = shadowOf(detail).peekNextStartedActivity();
		// The detail hands back the FromDate and ToDate extras it received; the -1 default makes a
		// missing extra fail unless the received value was itself -1.
		for (String extra : new String[] { "FromDate", "ToDate" })
			assertEquals(detail.getIntent().getLongExtra(extra, 0), back.getLongExtra(extra, -1));
		Activity again = follow(detail, ListDiaryActivity.class);
		assertTrue(detail.isFinishing());
		assertEquals("Memories", text(again, R.id.txtCategory));
		// The same date range, compared through the label, and the same single row as before.
		assertEquals(text(list, R.id.txtDateFrom), text(again, R.id.txtDateFrom));
		assertEquals(Arrays.asList("Picnic"), titles(again));
	}
}
