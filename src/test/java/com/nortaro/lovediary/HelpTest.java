/*
 * Tests the Help screen's Rate and More apps buttons. Each one first tries a market: address. If
 * nothing handles it, it falls back to the matching web page, and if that also fails it shows a
 * toast. By default Robolectric accepts every started intent; onlyRegisteredHandlers makes it
 * refuse intents nothing resolves, and browserHandles registers one web address at a time.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

public class HelpTest extends ScreensTestBase {

	/**
	 * Web addresses the Help buttons fall back to when no app takes the market: address.
	 */
	static final String RATE = "https://play.google.com/store/apps/details?id=com.example.lovediary";
	static final String MORE = "https://play.google.com/store/apps/developer?id=ExampleDev";

	Activity openHelp() {
		Activity list = launch();
		list.findViewById(R.id.btnHelp).performClick();
		return follow(list, HelpActivity.class);
	}

	/** From now on startActivity throws ActivityNotFoundException for intents nothing handles. */
	static void onlyRegisteredHandlers() {
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
	}

	static void browserHandles(String url) {
		// The package and class names only need to exist so that the package manager resolves an
		// ACTION_VIEW for exactly this address.
		ResolveInfo browser = new ResolveInfo();
		browser.activityInfo = new ActivityInfo();
		browser.activityInfo.packageName = "com.example.browser";
		browser.activityInfo.name = "com.example.browser.Browser";
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
				.addResolveInfoForIntent(new Intent(Intent.ACTION_VIEW, Uri.parse(url)), browser);
	}

	/** Clicks a button and returns the address of the view intent it started, or null. */
	static String click(Activity help, int button) {
		help.findViewById(button).performClick();
		// Null means the button started nothing, which is what happens when no address could be
		// opened.
		Intent started = shadowOf(help).getNextStartedActivity();
		if (started == null)
			return null;
		assertEquals(Intent.ACTION_VIEW, started.getAction());
		return started.getDataString();
	}

	@Test
	public void rateAndMoreAppsOpenTheMarketAndBackCloses() {
		Activity help = openHelp();
		// With every intent accepted, the market: form is tried first and succeeds.
		assertEquals("market://details?id=com.example.lovediary", click(help, R.id.btnPleaseRate));
		assertEquals("market://developer?id=ExampleDev", click(help, R.id.btnMoreApps));
		pressBack(help);
		assertTrue(help.isFinishing());
	}

	@Test
	public void withoutAMarketAppTheWebPageOpens() {
		Activity help = openHelp();
		onlyRegisteredHandlers();
		browserHandles(RATE);
		browserHandles(MORE);
		assertEquals(RATE, click(help, R.id.btnPleaseRate));
		assertEquals(MORE, click(help, R.id.btnMoreApps));
		// Each button started only one intent, the web one, with no second attempt left pending.
		assertNull(shadowOf(help).getNextStartedActivity());
	}

	@Test
	public void withNeitherTheUserIsTold() {
		Activity help = openHelp();
		onlyRegisteredHandlers();
		for (int button : new int[] { R.id.btnPleaseRate, R.id.btnMoreApps }) {
			// Clears earlier toasts so the assertion sees the one raised by this button.
			ShadowToast.reset();
			assertNull(click(help, button));
			assertEquals("Could not open Android market, please install the market app.",
					ShadowToast.getTextOfLatestToast());
		}
	}
}
