package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** Helpers for the screens of jobs 8 to 12: the tag, location and category lists and the form. */
public abstract class ScreensTestBase extends AppTestBase {

	ActivityController<CreateEditDiary> form;

	/** The new-diary form, opened from the list's add button, kept with its controller. */
	CreateEditDiary openForm() {
		Activity list = launch();
		list.findViewById(R.id.btnAddDiary).performClick();
		form = Robolectric.buildActivity(CreateEditDiary.class, shadowOf(list).getNextStartedActivity()).setup();
		return form.get();
	}

	/** Taps a panel of the form and opens the screen it starts; the form pauses meanwhile. */
	<T extends Activity> T openFrom(int panel, Class<T> type) {
		form.get().findViewById(panel).performClick();
		form.pause();
		return follow(form.get(), type);
	}

	/** Resumes the form after the screen it opened closed, and reads one of its texts. */
	String formText(int id) {
		form.resume();
		return ((TextView) form.get().findViewById(id)).getText().toString();
	}

	/** The rows as the user sees them: "name" unticked, "name*" ticked. */
	static String rows(Activity screen) {
		ListView list = screen.findViewById(R.id.lstTruyenNgan);
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			text.append(i > 0 ? " " : "").append(((TextView) row.findViewById(R.id.txtTag)).getText());
			int icon = shadowOf(row.findViewById(R.id.icon_status_select).getBackground()).getCreatedFromResId();
			if (icon == R.drawable.icon_tag_select)
				text.append('*');
			else
				assertEquals(R.drawable.icon_tag_unselect, icon);
		}
		return text.toString();
	}

	static void tap(Activity screen, String name) {
		ListView list = screen.findViewById(R.id.lstTruyenNgan);
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.txtTag)).getText().toString().equals(name)) {
				list.performItemClick(row, i, i);
				return;
			}
		}
		throw new AssertionError("no row " + name);
	}

	/** Types a name in the screen's new-item field and presses its add button. */
	static void add(Activity screen, int field, int button, String name) {
		((TextView) screen.findViewById(field)).setText(name);
		screen.findViewById(button).performClick();
	}

	static void back(Activity screen) {
		pressBack(screen);
		assertTrue(screen.isFinishing());
	}
}
