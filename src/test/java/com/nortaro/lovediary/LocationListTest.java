/*
 * Tests the location picker opened from the diary form. Rows are listed newest first, a trailing
 * "*" marks the single picked row, and tapping moves or clears the mark. OK or Back hands the pick
 * back to the form, and added locations are kept for the next opening.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class LocationListTest extends ScreensTestBase {

	static void add(Activity locations, String name) {
		// The location screen is driven through the tag screen's field and button ids.
		add(locations, R.id.txtNewTag, R.id.btnAddTag, name);
	}

	@Test
	public void pickedLocationGoesBackToTheFormAndIsStored() {
		openForm();
		Activity locations = openFrom(R.id.parentLocation, ListLocationActivity.class);
		add(locations, "Paris");
		add(locations, "Rome");
		// The newest addition is listed first.
		assertEquals("Rome Paris", rows(locations));
		tap(locations, "Paris");
		assertEquals("Rome Paris*", rows(locations));
		tap(locations, "Rome");
		// Picking Rome removes the mark from Paris, so only one row is picked at a time.
		assertEquals("Rome* Paris", rows(locations));
		locations.findViewById(R.id.btnOkTag).performClick();
		assertTrue(locations.isFinishing());
		assertEquals("Rome", formText(R.id.txtLocation));

		// Opened again from the form: the stored locations, the form's one picked.
		locations = openFrom(R.id.parentLocation, ListLocationActivity.class);
		assertEquals("Rome* Paris", rows(locations));

		// Unpicked, OK hands back no location.
		tap(locations, "Rome");
		locations.findViewById(R.id.btnOkTag).performClick();
		assertEquals("", formText(R.id.txtLocation));
	}

	@Test
	public void emptyAndDuplicateLocationsAreRefused() {
		// Opened straight from the list with an empty current location, so nothing is picked and
		// no form receives the result.
		Activity locations = open(new Intent(launch(), ListLocationActivity.class).putExtra("CURRENT_LOCATION", ""));
		add(locations, "");
		assertEquals("Error: can not insert empty Location!", ShadowToast.getTextOfLatestToast());
		assertEquals("", rows(locations));
		add(locations, "Paris");
		add(locations, "Paris");
		assertEquals("Info: existing Location", ShadowToast.getTextOfLatestToast());
		// The duplicate is refused, so Paris is listed once.
		assertEquals("Paris", rows(locations));
	}

	@Test
	public void backHandsBackThePickOrElseTheLastAdded() {
		openForm();
		Activity locations = openFrom(R.id.parentLocation, ListLocationActivity.class);
		add(locations, "Paris");
		add(locations, "Rome");
		back(locations);
		// With nothing picked, Back hands back the most recently added location.
		assertEquals("Rome", formText(R.id.txtLocation));

		locations = openFrom(R.id.parentLocation, ListLocationActivity.class);
		tap(locations, "Paris");
		back(locations);
		assertEquals("Paris", formText(R.id.txtLocation));
	}
}
