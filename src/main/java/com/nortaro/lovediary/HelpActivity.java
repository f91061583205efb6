/*
 * Help screen with two buttons that open the store, one on this app's page and one on the
 * developer's page; each tries the market scheme first and then the web address. onCreate sets up
 * MobileCore, a banner and an interstitial, then makes one random roll for a loading dialog, an ad
 * or a promo. The loading dialog, its timer and the tick counter are shared state:
 * showLoadingDialog starts a run, tickTask drives it on the UI thread, and endLoading stops it
 * when the screen is destroyed.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.InsidePromoDialog;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.MobileCore;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class HelpActivity extends Activity {

	private List<View> buttons;
	private InterstitialAd interstitialAd;
	/**
	 * Holds this activity for the resize call at the end of onCreate.
	 */
	private Activity activity;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL,
				MobileCore.AD_UNITS.STICKEEZ);
		setContentView(R.layout.help);

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);
		
		activity = this;
		// Create an interstitial ad
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Shows the loaded ad only while the loading dialog is on screen; otherwise it
				// asks for another ad.
				if (interstitialAd.isLoaded() && loadingDialog != null
						&& loadingDialog.isShowing()) {
					interstitialAd.show();
				} else {
					requestInterstitialAd();
				}
			}

		});

		// Show sponsor if any.
		final Random rand = new Random();
		// Odds per launch: 1 in 6 for the loading dialog, 1 in 36 for an interstitial (1 in 6 here
		// times 1 in 6 in showInterstitial), and in the other 4 in 6 cases the promo 1 time in 30.
		int choice = rand.nextInt(6);
		if (choice == 1) {
			showLoadingDialog();
		} else if (choice == 2) {
			showInterstitial();
		} else if(rand.nextInt(30) == 2) {
    		/*
    		 * Show promotions dialog
    		 */
    		new InsidePromoDialog(this).show(); 
    	}
		
		// Both buttons are collected so they are scaled together at the end.
		buttons = new ArrayList<View>();
		Button btnRating = (Button) findViewById(R.id.btnPleaseRate);
		buttons.add(btnRating);

		btnRating.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				rateApp();
			}
		});

		Button btnMoreApp = (Button) findViewById(R.id.btnMoreApps);
		buttons.add(btnMoreApp);

		btnMoreApp.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				openDeveloperPage();
			}
		});

		AppUtils.resizeViews(buttons, activity);
	}

	private Dialog loadingDialog;

	private void showLoadingDialog() {
		// A run still going would tick on beside this one; it ends first.
		endLoading();
		// Resets the count so the new run reaches its second and fourth ticks from the start.
		tickCount = 0;
		loadingDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loadingDialog.setContentView(R.layout.dialog_loading);
		loadingDialog.show();

		timer = new Timer();
		// The TimerTask runs off the UI thread, so it only posts tickTask; ticks start at once and
		// then come every 1000 ms.
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				postTick();
			}
		}, 0, 1000);
	}

	private Timer timer = null;
	private int tickCount = 0;
	/**
	 * The second tick, at about 1 s, asks for an ad; the fourth, at about 3 s, stops the timer and
	 * closes the dialog.
	 */
	private Runnable tickTask = new Runnable() {

		@Override
		public void run() {
			tickCount++;
			if (tickCount == 2) {
				requestInterstitialAd();
			}

			if (tickCount == 4) {
				if (timer != null) {
					timer.cancel();
				}
				timer = null;
				tickCount = 0;
				loadingDialog.dismiss();
			}
		}
	};

	private void postTick() {
		runOnUiThread(tickTask);
	}

	/**
	 * Show interstitial ad
	 */
	private void showInterstitial() {

		// Shows a MobileCore interstitial 1 time in 6, printing and dropping any exception.
		Random rand = new Random();
		int choice = rand.nextInt(6);
		if (choice == 1) {
			try {
				MobileCore.showInterstitial(this, null);
			} catch (Exception e) {
				System.out.print("MobileCore bug: " + e.getMessage());
			}
		}
	}

	private void requestInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Open this application's page on the Android market, falling back to
	 * the browser if the market app is not available.
	 */
	public void rateApp() {
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		marketIntent.setData(Uri
				.parse("market://details?id=com.example.lovediary"));
		// Falls back to the web page when no app handles the market link, and shows a toast only
		// if both attempts fail.
		boolean result = launchIntent(marketIntent);
		// try to open in browser
		if (!result) {
			marketIntent
					.setData(Uri
							.parse("https://play.google.com/store/apps/details?id=com.example.lovediary"));
			result = launchIntent(marketIntent);
		}

		if (!result) {
			Toast.makeText(
					this,
					"Could not open Android market, please install the market app.",
					Toast.LENGTH_SHORT).show();
		}
	}

	/**
	 * Open Developer page on Android Market
	 */
	public void openDeveloperPage() {
		final Intent marketIntent = new Intent(Intent.ACTION_VIEW);
		// try open in android market app
		marketIntent.setData(Uri.parse("market://developer?id=ExampleDev"));
		// Same market-then-browser fallback as rateApp, for the developer page.
		boolean result = launchIntent(marketIntent);
		// try to open in browser
		if (!result) {
			marketIntent
					.setData(Uri
							.parse("https://play.google.com/store/apps/developer?id=ExampleDev"));
			result = launchIntent(marketIntent);
		}

		if (!result) {
			Toast.makeText(
					this,
					"Could not open Android market, please install the market app.",
					Toast.LENGTH_SHORT).show();
		}
	}

	private boolean launchIntent(Intent intent) {
		boolean result = false;
		try {
			// Only ActivityNotFoundException is caught and turned into false; any other exception
			// passes to the caller.
			this.startActivity(intent);
			result = true;
		} catch (ActivityNotFoundException e) {
		}
		return result;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventProcessed;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back key closes the help screen
			finish();
			eventProcessed = true;
			break;
		default:
			eventProcessed = super.onKeyDown(keyCode, event);
			break;
		}
		return eventProcessed;
	}

	/** Ends a loading run still going: its timer stops and its dialog closes. */
	private void endLoading() {
		if (timer != null)
			timer.cancel();
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops any timer still running so no tick posts to a destroyed screen.
		endLoading();
	}
}
