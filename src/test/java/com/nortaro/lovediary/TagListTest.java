/*
 * Tests the tag list screen through ScreensTestBase helpers, where a row reads "name" when
 * unticked and "name*" when ticked. Tags are added in the screen, ticked by tapping, and passed
 * back to the form by OK or by Back, whose text formText reads after the form resumes.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class TagListTest extends ScreensTestBase {

	/**
	 * Binds the generic add helper to the tag screen's field and button.
	 */
	static void add(Activity tags, String name) {
		add(tags, R.id.txtNewTag, R.id.btnAddTag, name);
	}

	@Test
	public void tickedTagsGoBackToTheFormAndAreStored() {
		openForm();
		Activity tags = openFrom(R.id.parentTag, ListTagActivity.class);
		add(tags, "beach");
		add(tags, "rain");
		add(tags, "sun");
		// New tags are listed first: adding beach, rain and sun gives "sun rain beach"; the field
		// is cleared after each add.
		assertEquals("sun rain beach", rows(tags));
		assertEquals("", ((TextView) tags.findViewById(R.id.txtNewTag)).getText().toString());
		tap(tags, "rain");
		tap(tags, "beach");
		tap(tags, "sun");
		assertEquals("sun* rain* beach*", rows(tags));
		// Tapping a ticked tag unticks it.
		tap(tags, "sun");
		assertEquals("sun rain* beach*", rows(tags));
		tags.findViewById(R.id.btnOkTag).performClick();
		assertTrue(tags.isFinishing());
		assertEquals("rain;beach", formText(R.id.txtTag));

		// Opened again from the form: the stored tags, the form's ones ticked.
		assertEquals("sun rain* beach*", rows(openFrom(R.id.parentTag, ListTagActivity.class)));
	}

	@Test
	public void emptyAndDuplicateTagsAreRefused() {
		// Opened straight from the list with an empty CURRENT_TAG, without the form.
		Activity tags = open(new Intent(launch(), ListTagActivity.class).putExtra("CURRENT_TAG", ""));
		add(tags, "");
		assertEquals("Error: can not insert empty Tag!", ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(tags));
		add(tags, "beach");
		// A duplicate shows the info toast and adds no second row.
		add(tags, "beach");
		assertEquals("Info: existing Tag", ShadowToast.getTextOfLatestToast());
		assertEquals("beach", rows(tags));
	}

	@Test
	public void backHandsBackTheTickedTagsOrElseTheLastAdded() {
		openForm();
		Activity tags = openFrom(R.id.parentTag, ListTagActivity.class);
		add(tags, "beach");
		add(tags, "rain");
		back(tags);
		// With nothing ticked, Back hands back the last tag added, "rain".
		assertEquals("rain", formText(R.id.txtTag));

		tags = openFrom(R.id.parentTag, ListTagActivity.class);
		tap(tags, "rain");
		tap(tags, "beach");
		// rain starts ticked from the form's text, so tapping it unticks it while beach becomes
		// ticked; Back then hands back "beach".
		assertEquals("rain beach*", rows(tags));
		back(tags);
		assertEquals("beach", formText(R.id.txtTag));
	}
}
