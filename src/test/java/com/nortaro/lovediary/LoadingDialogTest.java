package com.nortaro.lovediary;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

public class LoadingDialogTest extends AppTestBase {


	/** Whether the dialog shows dialog_loading (its only text is "Loading..."). */
	private static boolean isLoading(Dialog dialog) {
		View content = ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		return content instanceof ViewGroup && ((ViewGroup) content).getChildCount() == 1
				&& ((ViewGroup) content).getChildAt(0) instanceof TextView
				&& "Loading...".equals(((TextView) ((ViewGroup) content).getChildAt(0)).getText().toString());
	}

	private long shownAt;

	/** Runs action (bounded) until it shows a new loading dialog, and returns that dialog. */
	private Dialog untilLoadingShows(Runnable action) {
		for (int i = 0; i < 200; i++) {
			Dialog before = ShadowDialog.getLatestDialog();
			shownAt = System.nanoTime();
			action.run();
			Dialog latest = ShadowDialog.getLatestDialog();
			if (latest != before && latest.isShowing() && isLoading(latest))
				return latest;
		}
		throw new AssertionError("no loading dialog in 200 tries");
	}

	/** Lets real time pass with the main looper running: the dialog closes about 3 s after it showed. */
	private long closesAfter(Dialog dialog) throws InterruptedException {
		long elapsed = 0;
		while (dialog.isShowing() && elapsed < 7000) {
			Thread.sleep(100);
			idle();
			elapsed = (System.nanoTime() - shownAt) / 1_000_000;
		}
		assertFalse("still showing after " + elapsed + " ms", dialog.isShowing());
		assertTrue("closed after only " + elapsed + " ms", elapsed >= 2500);
		return elapsed;
	}

	@Test
	public void helpLoadingDialogClosesByItselfAfterAboutThreeSeconds() throws Exception {
		Activity list = launch();
		closesAfter(untilLoadingShows(() -> open(new Intent(list, HelpActivity.class))));
	}

	@Test
	public void listLoadingDialogClosesEachTimeItShows() throws Exception {
		Activity list = null;
		// A list whose opening showed no loading dialog of its own (its spinners may show one).
		for (int i = 0; i < 50 && list == null; i++) {
			int shown = ShadowDialog.getShownDialogs().size();
			Activity candidate = i == 0 ? launch() : open(new Intent(RuntimeEnvironment.getApplication(), ListDiaryActivity.class));
			idle();
			List<Dialog> dialogs = ShadowDialog.getShownDialogs();
			boolean loading = false;
			for (Dialog dialog : dialogs.subList(shown, dialogs.size()))
				loading |= isLoading(dialog);
			if (!loading)
				list = candidate;
		}
		View sort = list.findViewById(R.id.btnSort);
		Runnable sortAgain = () -> {
			sort.performClick();
			idle();
		};
		closesAfter(untilLoadingShows(sortAgain));
		// One closed with Back at once: the next one still stays its three seconds.
		Dialog closedByBack = untilLoadingShows(sortAgain);
		Thread.sleep(100);
		idle();
		closedByBack.cancel();
		closesAfter(untilLoadingShows(sortAgain));
	}

	@Test
	public void optionsLoadingDialogClosesWithTheScreen() {
		launch();
		List<ActivityController<OptionActivity>> opened = new ArrayList<>();
		Dialog dialog = untilLoadingShows(() -> opened.add(Robolectric.buildActivity(OptionActivity.class).setup()));
		opened.get(opened.size() - 1).pause().stop().destroy();
		assertFalse(dialog.isShowing());
	}
}
