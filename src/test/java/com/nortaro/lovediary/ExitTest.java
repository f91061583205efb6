/*
 * Tests what Back on the diary list does. It opens one of two exit dialogs, told apart by which
 * panel they contain, and which one shows can change from press to press. Each dialog's No, Rate
 * and Yes buttons are exercised. Yes may then show a rate prompt, depending on the launch count
 * and first-launch time kept in the "apprater" preferences. The tests write those values before
 * launching to put the prompt in or out of reach.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class ExitTest extends AppTestBase {


	/**
	 * One day in milliseconds, 86,400,000.
	 */
	private static final long DAY = 24 * 3600 * 1000L;

	/** Presses Back on the list and returns the dialog it opened. */
	private Dialog exitDialogAfterBack(Activity list) {
		// Lets work posted during launch run first, so Back reaches a settled list.
		idle();
		pressBack(list);
		Dialog dialog = ShadowDialog.getLatestDialog();
		assertTrue(dialog.isShowing());
		return dialog;
	}

	/** Presses Back (No on the other variant) until the confirm-exit or the promo exit dialog shows. */
	private Dialog exitDialog(Activity list, boolean confirmExit) {
		// Because either variant may show, Back and No are repeated up to 150 times until the
		// wanted one appears.
		for (int i = 0; i < 150; i++) {
			Dialog dialog = exitDialogAfterBack(list);
			boolean isConfirmExit = dialog.findViewById(R.id.pnlMoreApps) != null;
			// Exactly one of the two panels must be present, so each dialog belongs to exactly one
			// variant.
			assertTrue(isConfirmExit != (dialog.findViewById(R.id.imgPrGame) != null));
			if (isConfirmExit == confirmExit)
				return dialog;
			// No closes this dialog so the next Back opens a fresh one.
			dialog.findViewById(R.id.btnNo).performClick();
		}
		throw new AssertionError("exit dialog variant never shown");
	}

	private Activity newList(Activity from) {
		return open(new Intent(from, ListDiaryActivity.class));
	}

	private static SharedPreferences rater() {
		return RuntimeEnvironment.getApplication().getSharedPreferences("apprater", 0);
	}

	/** Launches with the rate prompt due: this is the third launch, the first was two days ago. */
	private Activity launchWhenPromptIsDue() {
		// commit writes synchronously, so the count of 2 and the start two days back are in place
		// before launch reads them.
		rater().edit().putLong("launch_count", 2).putLong("date_firstlaunch", System.currentTimeMillis() - 2 * DAY).commit();
		return launch();
	}

	private static Button button(View view, String text) {
		// Depth-first search for a Button with exactly this label, since the prompt's buttons are
		// found by their text; it returns the first match or null.
		if (view instanceof Button && ((Button) view).getText().toString().equals(text))
			return (Button) view;
		if (view instanceof ViewGroup)
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				Button found = button(((ViewGroup) view).getChildAt(i), text);
				if (found != null)
					return found;
			}
		return null;
	}

	private Dialog ratePromptAfterYes(Activity list) {
		Dialog exit = exitDialogAfterBack(list);
		exit.findViewById(R.id.btnYes).performClick();
		// Yes closes the exit dialog, and only after that does the rate prompt become the newest
		// dialog.
		assertFalse(exit.isShowing());
		Dialog prompt = ShadowDialog.getLatestDialog();
		assertTrue(prompt.isShowing());
		assertEquals("Rate Love Diary", shadowOf(prompt).getTitle().toString());
		return prompt;
	}

	private static String opened(Activity activity) {
		// Throws NullPointerException if nothing was started.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	@Test
	public void backOpensEitherExitDialogAndNoStaysOnTheList() {
		Activity list = launch();
		for (boolean confirmExit : new boolean[] { true, false }) {
			Dialog dialog = exitDialog(list, confirmExit);
			dialog.findViewById(R.id.btnNo).performClick();
			assertFalse(dialog.isShowing());
		}
		assertFalse(list.isFinishing());
		assertNull(shadowOf(list).getNextStartedActivity());
	}

	@Test
	public void rateInEitherExitDialogOpensTheAppsMarketPage() {
		Activity list = launch();
		for (boolean confirmExit : new boolean[] { true, false }) {
			Dialog dialog = exitDialog(list, confirmExit);
			dialog.findViewById(R.id.btnRateApp).performClick();
			assertFalse(dialog.isShowing());
			// Each dialog names its own listing.
			assertEquals("market://details?id=" + (confirmExit ? "com.nortaro.lovediary" : "com.exampledev.lovediary"),
					opened(list));
		}
	}

	@Test
	public void yesBeforeTheThirdLaunchClosesTheListWithoutPrompt() {
		Activity list = launch();
		for (boolean confirmExit : new boolean[] { true, false }) {
			Dialog dialog = exitDialog(list, confirmExit);
			dialog.findViewById(R.id.btnYes).performClick();
			assertTrue(list.isFinishing());
			// The latest dialog is still the exit dialog, so no rate prompt was created.
			assertSame(dialog, ShadowDialog.getLatestDialog());
			assertFalse(dialog.isShowing());
			// The previous list is finishing, so the second variant needs a new list.
			list = newList(list);
		}
	}

	@Test
	public void yesWithinADayOfTheFirstLaunchClosesTheListWithoutPrompt() {
		// Five launches, but the first was 23 hours ago, one day minus one hour, which is under a
		// day, so Yes exits without a prompt.
		rater().edit().putLong("launch_count", 5).putLong("date_firstlaunch", System.currentTimeMillis() - DAY + 3600 * 1000L).commit();
		Activity list = launch();
		Dialog dialog = exitDialogAfterBack(list);
		dialog.findViewById(R.id.btnYes).performClick();
		assertTrue(list.isFinishing());
		assertSame(dialog, ShadowDialog.getLatestDialog());
	}

	@Test
	public void ratePromptRateOpensTheMarketAndCloses() {
		Activity list = launchWhenPromptIsDue();
		Dialog prompt = ratePromptAfterYes(list);
		button(prompt.getWindow().getDecorView(), "Rate Love Diary").performClick();
		assertEquals("market://details?id=com.nortaro.lovediary", opened(list));
		assertFalse(prompt.isShowing());
		// Rate also closes the prompt and finishes the list.
		assertTrue(list.isFinishing());
	}

	@Test
	public void ratePromptNoThanksIsRemembered() {
		Activity list = launchWhenPromptIsDue();
		Dialog prompt = ratePromptAfterYes(list);
		button(prompt.getWindow().getDecorView(), "No, thanks").performClick();
		assertFalse(prompt.isShowing());
		assertTrue(list.isFinishing());
		// No thanks stores dontshowagain, which stops the prompt from showing even though the
		// launch count and age still qualify.
		assertTrue(rater().getBoolean("dontshowagain", false));
		assertNull(shadowOf(list).getNextStartedActivity());

		Activity next = newList(list);
		Dialog exit = exitDialogAfterBack(next);
		exit.findViewById(R.id.btnYes).performClick();
		assertTrue(next.isFinishing());
		assertSame(exit, ShadowDialog.getLatestDialog());
	}

	@Test
	public void ratePromptMoreAppsOpensTheDeveloperPageAndStays() {
		Activity list = launchWhenPromptIsDue();
		Dialog prompt = ratePromptAfterYes(list);
		button(prompt.getWindow().getDecorView(), "More apps").performClick();
		assertEquals("market://developer?id=ExampleDeveloper", opened(list));
		// More apps leaves the prompt open and the list running.
		assertTrue(prompt.isShowing());
		assertFalse(list.isFinishing());
	}
}
