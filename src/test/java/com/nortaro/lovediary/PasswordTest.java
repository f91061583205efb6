/*
 * Robolectric tests for the lock-screen password. setPassword saves a choice through the options
 * and password screens, and that choice, stored under "AskPass" in the "Signature" preferences,
 * decides whether the next launch() lands on LockScreenActivity or on the list. press and litDots
 * then drive the keypad and read its dot row, so tests can type codes and see how many digits are
 * held.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

public class PasswordTest extends AppTestBase {

	/**
	 * Goes through the options screen's password button as a user would; the final assert makes a
	 * refused password fail here rather than in a later launch.
	 */
	private void setPassword(boolean ask, String password) {
		Activity options = open(new android.content.Intent(launch(), OptionActivity.class));
		options.findViewById(R.id.btnPassword).performClick();
		PasswordActivity passwordScreen = follow(options, PasswordActivity.class);
		((CheckBox) passwordScreen.findViewById(R.id.chkAskPassword)).setChecked(ask);
		((EditText) passwordScreen.findViewById(R.id.txtPassword)).setText(password);
		passwordScreen.findViewById(R.id.btnSavePassword).performClick();
		assertTrue(passwordScreen.isFinishing());
	}

	private void press(Activity lock, String label) {
		LinearLayout keypad = lock.findViewById(R.id.pnlKeypad);
		for (int i = 0; i < keypad.getChildCount(); i++) {
			LinearLayout row = (LinearLayout) keypad.getChildAt(i);
			for (int j = 0; j < row.getChildCount(); j++) {
				View key = row.getChildAt(j);
				// Digit and "Close" keys are TextViews matched by their text, but the delete key
				// is an ImageView, so the first ImageView found matches only the label "delete".
				boolean match = key instanceof ImageView ? label.equals("delete")
						: ((TextView) key).getText().toString().equals(label);
				if (match) {
					key.performClick();
					return;
				}
			}
		}
		// A missing or relabelled key fails the test at once instead of being skipped.
		throw new AssertionError("no key " + label);
	}

	/**
	 * Each dot whose drawable was made from dot_active counts as one typed digit.
	 */
	private int litDots(Activity lock) {
		LinearLayout dots = lock.findViewById(R.id.pnlLockImage);
		int lit = 0;
		for (int i = 0; i < dots.getChildCount(); i++)
			if (shadowOf(((ImageView) dots.getChildAt(i)).getDrawable()).getCreatedFromResId() == R.drawable.dot_active)
				lit++;
		return lit;
	}

	@Test
	public void savedPasswordLocksTheNextLaunchAndOpensTheListWhenTyped() {
		setPassword(true, "12345");
		Activity lock = launch();
		assertEquals(LockScreenActivity.class, lock.getClass());

		// "12346" differs from "12345" only in the last digit, so after the fifth key the screen
		// shows the wrong-password toast, clears all dots and starts nothing.
		for (String digit : new String[] { "1", "2", "3", "4", "6" })
			press(lock, digit);
		assertEquals(lock.getString(R.string.diary_wrong_pass), ShadowToast.getTextOfLatestToast());
		assertEquals(0, litDots(lock));
		assertNull(shadowOf(lock).getNextStartedActivity());

		// Typing 1 and 9 and then delete leaves only "1", so one dot is lit; 2, 3, 4 and 5 then
		// complete "12345".
		press(lock, "1");
		press(lock, "9");
		press(lock, "delete");
		assertEquals(1, litDots(lock));
		for (String digit : new String[] { "2", "3", "4", "5" })
			press(lock, digit);
		follow(lock, ListDiaryActivity.class);
		assertTrue(lock.isFinishing());
	}

	@Test
	public void closeKeyAndBackLeaveTheLockScreen() {
		setPassword(true, "12345");
		Activity lock = launch();
		// "Close" is a text key on the keypad, so press finds it by its label.
		press(lock, "Close");
		assertTrue(lock.isFinishing());

		// The password is still stored, so this launch shows the lock screen again; Back finishes
		// it without starting the list.
		Activity again = launch();
		pressBack(again);
		assertTrue(again.isFinishing());
		assertNull(shadowOf(again).getNextStartedActivity());
	}

	@Test
	public void passwordThatIsNotFiveDigitsIsRefused() {
		Activity options = open(new android.content.Intent(launch(), OptionActivity.class));
		options.findViewById(R.id.btnPassword).performClick();
		PasswordActivity passwordScreen = follow(options, PasswordActivity.class);
		((CheckBox) passwordScreen.findViewById(R.id.chkAskPassword)).setChecked(true);
		((EditText) passwordScreen.findViewById(R.id.txtPassword)).setText("1234");
		((Button) passwordScreen.findViewById(R.id.btnSavePassword)).performClick();
		// A four-digit code keeps the screen open, and AskPass is not stored (false is only the
		// default read back).
		assertFalse(passwordScreen.isFinishing());
		assertFalse(passwordScreen.getSharedPreferences("Signature", 0).getBoolean("AskPass", false));
	}

	@Test
	public void turningAskingOffLaunchesStraightToTheList() {
		setPassword(true, "12345");
		// Turning asking off with an empty password is accepted, since setPassword asserts that
		// the screen finishes.
		setPassword(false, "");
		assertEquals(ListDiaryActivity.class, launch().getClass());
	}
}
