/*
 * Tests promo caching, with a local PromoServer whose address reaches the app through the system
 * property lovediary.promo.url. Launching the list starts background threads whose class names end
 * in PromoCacheThread; awaitCaching polls for them, and stopService waits, stops the server and
 * restores the property after each test. The checks read what caching left in PromoManager's
 * preferences and in the external cache folder, then what the exit, inside and logo screens show
 * and which market page a tap opens. A second set of tests runs without the server and expects the
 * built-in promos instead.
 */
package com.nortaro.lovediary;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;

import com.nortaro.cache.ExitPromoDialog;
import com.nortaro.cache.InsidePromoDialog;
import com.nortaro.cache.PromoManager;

import org.junit.After;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;

import promo.PromoServer;

public class PromoTest extends AppTestBase {

	/**
	 * launchAndCache points this property at the local server, and stopService puts back the
	 * earlier value or clears it.
	 */
	private static final String URL = "lovediary.promo.url";
	private PromoServer server;
	private String defaultUrl;

	@After
	public void stopService() throws Exception {
		try {
			// Waiting first keeps a caching thread from this test from writing into the next one;
			// the finally stops the server even when waiting times out.
			awaitCaching();
		} finally {
			// A non-null server marks that launchAndCache changed the property, so only then is it
			// restored.
			if (server != null) {
				server.stop();
				// Null means the property was not set before the test.
				if (defaultUrl == null)
					System.clearProperty(URL);
				else
					System.setProperty(URL, defaultUrl);
			}
		}
	}

	/** Waits (bounded) until no promo caching thread runs any more. */
	private static void awaitCaching() throws InterruptedException {
		// 200 polls of 50 ms bound the wait to 10 s, matching the error text.
		for (int waited = 0; waited < 200; waited++) {
			boolean running = false;
			for (Thread thread : Thread.getAllStackTraces().keySet())
				running |= thread.isAlive() && thread.getClass().getName().endsWith("PromoCacheThread");
			if (!running)
				return;
			Thread.sleep(50);
		}
		throw new AssertionError("promo caching did not finish in 10 s");
	}

	/** Launches to the list with the promo service up and waits until it has cached the promos. */
	private Activity launchAndCache() throws Exception {
		// Lets caching from an earlier launch finish before the property changes, so it cannot
		// store results made without the server.
		awaitCaching();
		server = PromoServer.start(0);
		defaultUrl = System.getProperty(URL);
		System.setProperty(URL, server.url());
		Activity list = launch();
		awaitCaching();
		return list;
	}

	private Activity launchWithoutService() throws Exception {
		Activity list = launch();
		awaitCaching();
		return list;
	}

	/** Presses Back (No on the other variant) until the confirm-exit dialog shows. */
	private Dialog confirmExitDialog(Activity list) {
		// Back may show another dialog variant without pnlMoreApps; that one is closed with No and
		// Back is tried again, up to 150 times, after idle() has run pending work.
		for (int i = 0; i < 150; i++) {
			idle();
			pressBack(list);
			Dialog dialog = ShadowDialog.getLatestDialog();
			if (dialog.findViewById(R.id.pnlMoreApps) != null)
				return dialog;
			dialog.findViewById(R.id.btnNo).performClick();
		}
		throw new AssertionError("confirm-exit dialog never shown");
	}

	private static String opened(Activity activity) {
		// Each call takes the next started intent, so a test reads it once per tap; it must be a
		// VIEW intent, and its data URI is returned.
		Intent intent = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/** The width of the picture an ImageView shows (the stand-in's images are 40 px square). */
	private static int pictureWidth(View view) {
		// The cast fails if the view shows a non-bitmap drawable, and the null check catches an
		// empty ImageView.
		BitmapDrawable picture = (BitmapDrawable) ((ImageView) view).getDrawable();
		assertNotNull(picture);
		return picture.getBitmap().getWidth();
	}

	private static String[] stored(Activity activity, String key) {
		SharedPreferences prefs = activity.getSharedPreferences(PromoManager.prefsName, 0);
		// A missing key reads as "", and splitting "" gives one empty element, so the length is 1,
		// not 0.
		return prefs.getString(key, "").split(PromoManager.separator);
	}

	@Test
	public void listCachesThePromosAndTheConfirmExitDialogShowsTheApps() throws Exception {
		Activity list = launchAndCache();
		String[] apps = stored(list, PromoManager.keyAppsData);
		assertEquals(8, apps.length);
		assertEquals("id=com.example.promo.app1", apps[1]);
		assertEquals(16, stored(list, PromoManager.keyInterstitial).length);
		assertEquals(10, stored(list, PromoManager.keyLogoGames).length);
		File cache = new File(Environment.getExternalStorageDirectory(), PromoManager.cacheDirName);
		// list() gives null when the cache folder is missing, so this line then fails with an
		// exception rather than a count.
		assertEquals(17, cache.list().length);

		Dialog dialog = confirmExitDialog(list);
		assertEquals(View.VISIBLE, dialog.findViewById(R.id.pnlMoreApps).getVisibility());
		int[] games = { R.id.btnGame1, R.id.btnGame2, R.id.btnGame3, R.id.btnGame4 };
		for (int game : games)
			assertEquals(40, pictureWidth(dialog.findViewById(game)));
		// Tapping the third game opens app3's market page and dismisses the dialog.
		dialog.findViewById(R.id.btnGame3).performClick();
		assertEquals("market://details?id=com.example.promo.app3", opened(list));
		assertFalse(dialog.isShowing());
	}

	@Test
	public void promoDialogsShowACachedPromoAndOpenIt() throws Exception {
		Activity list = launchAndCache();
		// Both dialog kinds run through the same checks; each must show a 40 px cached picture
		// that opens one of inter1 to inter8.
		for (Runnable show : new Runnable[] { () -> new InsidePromoDialog(list).show(),
				() -> new ExitPromoDialog(list).show() }) {
			show.run();
			View picture = ShadowDialog.getLatestDialog().findViewById(R.id.imgPrGame);
			assertEquals(40, pictureWidth(picture));
			picture.performClick();
			assertTrue(opened(list).matches("market://details\\?id=com\\.example\\.promo\\.inter[1-8]"));
		}
	}

	private static int openFiles() {
		// On Linux /proc/self/fd lists the process's open file descriptors, so the count before
		// and after opening a screen shows files it left open.
		return new File("/proc/self/fd").list().length;
	}

	@Test
	public void screenOpenedAfterCachingShowsTheLogoGames() throws Exception {
		Activity list = launchAndCache();
		int before = openFiles();
		Activity options = open(new Intent(list, OptionActivity.class));
		// Fewer than 5 new descriptors are allowed; more means reading the cached logos left files
		// open.
		assertTrue("files left open", openFiles() < before + 5);
		int[] logos = { R.id.btnLogoGame1, R.id.btnLogoGame2, R.id.btnLogoGame3, R.id.btnLogoGame4, R.id.btnLogoGame5 };
		for (int i = 0; i < logos.length; i++) {
			View logo = options.findViewById(logos[i]);
			assertEquals(40, pictureWidth(logo));
			logo.performClick();
			// Logo buttons map in order to logo1 to logo5; for example, i = 0 expects logo1.
			assertEquals("market://details?id=com.example.promo.logo" + (i + 1), opened(options));
		}
	}

	@Test
	public void withoutServiceNothingIsStoredAndTheConfirmExitDialogHidesTheApps() throws Exception {
		Activity list = launchWithoutService();
		// The service's error text is not stored as an apps list.
		assertFalse(list.getSharedPreferences(PromoManager.prefsName, 0).contains(PromoManager.keyAppsData));
		Dialog dialog = confirmExitDialog(list);
		assertEquals(View.GONE, dialog.findViewById(R.id.pnlMoreApps).getVisibility());
	}

	@Test
	public void withoutServiceThePromoDialogsShowABuiltInPromo() throws Exception {
		Activity list = launchWithoutService();
		for (Runnable show : new Runnable[] { () -> new InsidePromoDialog(list).show(),
				() -> new ExitPromoDialog(list).show() }) {
			show.run();
			View picture = ShadowDialog.getLatestDialog().findViewById(R.id.imgPrGame);
			// The built-in promo may be either of two drawables; the test accepts both and expects
			// the market page matching the one shown, e.g. pr_cookie_blast opens cookieblast.
			boolean cookie = shadowOf(picture.getBackground()).getCreatedFromResId() == R.drawable.pr_cookie_blast;
			if (!cookie)
				assertEquals(R.drawable.pr_jelly_pop, shadowOf(picture.getBackground()).getCreatedFromResId());
			picture.performClick();
			assertEquals("market://details?id=com.examplestudio." + (cookie ? "cookieblast" : "jellypop"), opened(list));
		}
	}

	@Test
	public void withoutServiceTheLogoGamesOpenTheBuiltInGames() throws Exception {
		Activity list = launchWithoutService();
		// The list screen has its own btnLogoGame1, so the built-in games are checked on both the
		// list and options screens.
		list.findViewById(R.id.btnLogoGame1).performClick();
		assertEquals("market://details?id=com.asqteam.jellysmash", opened(list));
		Activity options = open(new Intent(list, OptionActivity.class));
		options.findViewById(R.id.btnLogoGame5).performClick();
		assertEquals("market://details?id=com.asqteam.jellypop", opened(options));
	}
}
