package com.nortaro.lovediary;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.nortaro.cache.PromoManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.time.Duration;
import java.util.Map;

import promo.PromoServer;

/**
 * Starts the app as Android does, with Robolectric as its host: launches FlashActivity, lets the
 * splash's second pass, follows each activity started and prints the screen in front and the
 * diaries it lists. The promotion service is the stand-in from stubs/. Run it with the README's
 * start command; it is not one of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

	@Test
	public void start() throws Exception {
		// The host's part: mounted external storage and media that can play the raw files.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		ShadowMediaPlayer.setMediaInfoProvider(dataSource -> new ShadowMediaPlayer.MediaInfo());
		PromoServer promoServer = PromoServer.start(0);
		System.setProperty("lovediary.promo.url", promoServer.url());
		try {
			Activity front = Robolectric.buildActivity(FlashActivity.class).setup().get();
			System.out.println("Started " + front.getClass().getSimpleName());
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
			Intent next;
			while ((next = shadowOf(front).getNextStartedActivity()) != null) {
				Class<? extends Activity> screen = Class.forName(next.getComponent().getClassName())
						.asSubclass(Activity.class);
				front = Robolectric.buildActivity(screen, next).setup().get();
				System.out.println("Started " + screen.getSimpleName());
			}
			System.out.println("Screen in front: " + front.getClass().getSimpleName());
			ListView list = front.findViewById(R.id.listViewRecords);
			if (list != null) {
				ListAdapter rows = list.getAdapter();
				System.out.println("Diaries listed: " + rows.getCount());
				for (int i = 0; i < rows.getCount(); i++) {
					Map<?, ?> row = (Map<?, ?>) rows.getItem(i);
					System.out.println("  " + row.get("title") + ": " + row.get("description"));
				}
			}
			// Let the list's promotion caching finish before the stand-in service stops.
			File promoCache = new File(Environment.getExternalStorageDirectory(), PromoManager.cacheDirName);
			for (int waited = 0; waited < 100 && count(promoCache) < 17; waited++)
				Thread.sleep(100);
			System.out.println("Promotion images cached: " + count(promoCache));
		} finally {
			promoServer.stop();
		}
	}

	private static int count(File folder) {
		String[] names = folder.list();
		return names == null ? 0 : names.length;
	}
}
