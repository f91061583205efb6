/*
 * Shows one stored diary entry, picked by the "ID" extra of the launching intent, and offers edit,
 * delete and share through the options menu. onCreate sets up the ad SDKs and the banner, binds
 * the views, fills them from the database in showDiary, scales them in setupLayout, and then a
 * random roll picks which ad or promo, if any, to show. The loaded diary stays in a field that the
 * menu actions read later. The loading dialog, its timer and the tick counter are shared state:
 * showLoadingDialog starts a run, tickTask drives it on the UI thread, and endLoading stops it.
 * Leaving for the list or the editor passes on the list's date and category filters and finishes
 * this screen.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ClipData;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DiaryDao;
import com.nortaro.cache.InsidePromoDialog;
import com.nortaro.cache.SoundManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class DetailDiaryActivity extends Activity {

	private ImageView emotionIcon;
	private ImageView mainImage;
	private TextView categoryText;
	private TextView dateText;
	private TextView recordTimeText;
	private TextView contentText;
	private TextView titleText;
	private TextView tagText;
	private TextView locationText;
	/**
	 * Set once in showDiary; share, delete and edit all read it, so they rely on showDiary having
	 * run in onCreate.
	 */
	private Diary diary;
	private List<Category> categories;

	private InterstitialAd interstitialAd;

	/**
	 * Shared VunglePub singleton; onResume and onPause pass the lifecycle on to it.
	 */
	final VunglePub adManager = VunglePub.getInstance();

	/**
	 * Non-null only after showLoadingDialog has run; the interstitial listener checks it to tell
	 * whether a loading run is on screen.
	 */
	private Dialog loadingDialog;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Sets up the interstitial and stickee units before showInterstitial or the stickee checks
		// below can use them.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL,
				MobileCore.AD_UNITS.STICKEEZ);

		adManager.init(this, "YOUR_VUNGLE_APP_ID");
		setContentView(R.layout.activity_detail_diary);

		// Registered before the random roll, so any STICKEEZ ready event from here on puts a
		// stickee on screen, not just the rare branch that calls showStickee.
		registerAdListener();

		AdView mAdView = (AdView) findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		// Create an interstitial ad
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// The ad is shown only while the loading dialog is still visible; once that run is
				// over, a loaded ad is not shown and another request is made.
				if (interstitialAd.isLoaded() && loadingDialog != null
						&& loadingDialog.isShowing()) {
					interstitialAd.show();
				} else {
					requestInterstitialAd();
				}
			}

		});

		SoundManager.playBackground(this);

		emotionIcon = (ImageView) findViewById(R.id.imgEmotionIcon);
		mainImage = (ImageView) findViewById(R.id.imgDetailMain);
		categoryText = (TextView) findViewById(R.id.txtDiaryCategory);
		dateText = (TextView) findViewById(R.id.txtDiaryDate);
		recordTimeText = (TextView) findViewById(R.id.TopTextViewShowRecordTime);
		contentText = (TextView) findViewById(R.id.txtDiaryContent);
		titleText = (TextView) findViewById(R.id.txtDiaryTitle);
		tagText = (TextView) findViewById(R.id.txtTag);
		locationText = (TextView) findViewById(R.id.txtLocation);

		showDiary();

		setupLayout();

		// Odds per launch: choice 1 (1 in 6) shows the loading dialog; choice 2 (1 in 6) calls
		// showInterstitial, which itself shows an ad 1 time in 6, so 1 in 36 overall; otherwise (4
		// in 6) the promo dialog comes up 1 time in 30, and failing that a ready stickee is shown
		// 1 time in 120.
		final Random rand = new Random();
		int choice = rand.nextInt(6);
		if (choice == 1) {
			showLoadingDialog();
		} else if (choice == 2) {
			showInterstitial();
		} else if (rand.nextInt(30) == 2) {
			new InsidePromoDialog(this).show();
		} else if (rand.nextInt(120) == 2) {
			if (MobileCore.isStickeeReady())
				MobileCore.showStickee(this);
		}
	}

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
		// The TimerTask runs on the timer's own thread, so it only posts tickTask to the UI
		// thread, where the dialog and the ad may be touched. The first tick comes at once and the
		// rest follow every 1000 ms.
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
	 * Ticks come at 0 s, 1 s, 2 s and 3 s: the second tick asks for an ad and the fourth stops the
	 * timer and closes the dialog, giving the ad about two seconds to load while the dialog is up.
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
	 * Only 1 call in 6 shows anything: a Vungle ad if one is playable, otherwise a MobileCore
	 * interstitial. Any exception is printed and dropped so an ad failure can't end the screen.
	 */
	private void showInterstitial() {
		Random rand = new Random();
		int choice = rand.nextInt(6);
		if (choice == 1) {
			try {

				if (adManager.isAdPlayable()) {
					adManager.playAd();
				} else {
					MobileCore.showInterstitial(this, null);
				}

			} catch (Exception e) {
				System.out.print("MobileCore bug: " + e.getMessage());
			}
		}
	}

	private void registerAdListener() {
		MobileCore.setAdUnitEventListener(new AdUnitEventListener() {
			@Override
			public void onAdUnitEvent(MobileCore.AD_UNITS adUnit, AdUnitEventListener.EVENT_TYPE eventType) {
				switch (adUnit) {
				case STICKEEZ:
					if (AdUnitEventListener.EVENT_TYPE.AD_UNIT_READY == eventType) {
						MobileCore.showStickee(DetailDiaryActivity.this);
					}
					break;
				default:
					break;
				}
			}

		});
	}

	/**
	 * Each call makes a fresh request; the result comes back through onAdLoaded set up in
	 * onCreate.
	 */
	private void requestInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	public void showDiary() {

		// Get Id of current diary in Intent
		Intent intent = getIntent();
		// The extra defaults to 0 when it is absent, and the cast below keeps only the low 32 bits
		// of the long.
		long diaryId = intent.getLongExtra("ID", 0);

		// Get diary by Id and show its infomations

		DiaryDao dataSource = new DiaryDao(this);
		diary = dataSource.getDiary((int) diaryId);

		contentText.setText(diary.content);
		titleText.setText(diary.title);
		// getIdentifier returns 0 when no resource matches the stored name.
		emotionIcon.setImageResource(getResources().getIdentifier(diary.smile,
				null, getPackageName()));

		categories = new DiaryDao(this).getCategories();
		Category cat = AppUtils.findCategoryById(categories, diary.categoryId);
		// With no matching category the text view keeps whatever the layout gave it.
		if (cat != null) {
			categoryText.setText(cat.name);
		}

		// Calendar.MONTH counts from 0, hence the +1: a MONTH of 2 with DAY_OF_MONTH 5 prints
		// "3/5/" and then the year.
		dateText.setText(new StringBuilder().append(diary.calendar.get(Calendar.MONTH) + 1)
				.append("/").append(diary.calendar.get(Calendar.DAY_OF_MONTH))
				.append("/").append(diary.calendar.get(Calendar.YEAR)));
		DateFormat timeFormat = android.text.format.DateFormat
				.getTimeFormat(getApplicationContext());
		// The time format follows the device's 12- or 24-hour setting.
		recordTimeText.setText(" " + (timeFormat.format(diary.calendar.getTime())));

		tagText.setText(diary.tag);
		locationText.setText(diary.location);

		// Load main image from storage
		try {
			// An entry with a null or empty path gets no image, and the view is hidden so it takes
			// no space.
			if (diary.imagePath != null && !"".equals(diary.imagePath)) {
				Uri uri = Uri.fromFile(new File(diary.imagePath));
				Bitmap bitmap = AppUtils.loadScaledBitmap(uri.getPath(), false);
				mainImage.setImageBitmap(bitmap);
			} else {
				mainImage.setVisibility(View.GONE);
			}
		} catch (OutOfMemoryError oom) {
			Toast.makeText(this, "Not enough memory to load image",
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(
					this,
					"Can not get image. Please contact us via email:support@lovediary.example"
							+ e.getMessage(), Toast.LENGTH_LONG).show();
		}

	}

	private void setupLayout() {
		List<View> views = new ArrayList<View>();

		// Add icon to list
		views.add(emotionIcon);
		views.add(mainImage);

		LinearLayout pnlLocation = (LinearLayout) findViewById(R.id.parentLocation);
		ImageView imgEmuCategory = (ImageView) findViewById(R.id.imgEmulatorCategory);
		ImageView imgEmuLocation = (ImageView) findViewById(R.id.imgEmulatorLocation);
		Spinner category = (Spinner) findViewById(R.id.spinnerCategory);
		LinearLayout pnlTag = (LinearLayout) findViewById(R.id.parentTag);
		ImageView imgEmuTag = (ImageView) findViewById(R.id.imgEmulatorTag);
		LinearLayout pnlTitle = (LinearLayout) findViewById(R.id.pnlDetailTitle);
		LinearLayout pnlTitle2 = (LinearLayout) findViewById(R.id.pnlDetailTitle2);
		LinearLayout pnlDay = (LinearLayout) findViewById(R.id.pnlDetailDay);
		LinearLayout pnlTime = (LinearLayout) findViewById(R.id.pnlDetailTime);
		LinearLayout pnlCategory = (LinearLayout) findViewById(R.id.pnlDetailCategory);
		ImageView imgEdit = (ImageView) findViewById(R.id.imgEditDiary);

		views.add(pnlLocation);
		views.add(category);
		views.add(imgEmuCategory);
		views.add(imgEmuLocation);
		views.add(pnlTag);
		views.add(imgEmuTag);
		views.add(pnlTitle);
		views.add(pnlTitle2);
		views.add(pnlDay);
		views.add(pnlTime);
		views.add(pnlCategory);
		views.add(imgEdit);

		AppUtils.setupLogoGames(this, views);

		// Every collected view is passed to both helpers together, so a view missing from the list
		// is left unscaled.
		AppUtils.resizeViews(views, this);

		// Adjust width of text view content to screen size
		int screenWidth = AppUtils.screenWidth;
		ViewGroup.LayoutParams params = contentText.getLayoutParams();
		int textWidth;

		// Scales the layout width from a 600-unit reference to the screen and then divides by
		// density; with width 500, screenWidth 1200 and density 2, that is 500*1200/600 = 1000,
		// then 1000/2 = 500. Integer division truncates both steps.
		textWidth = params.width * screenWidth / 600;
		textWidth = (int) (textWidth / AppUtils.density);

		// Set the scaled width on the content text view
		LinearLayout.LayoutParams relationParams = new LinearLayout.LayoutParams(
				textWidth, android.widget.LinearLayout.LayoutParams.WRAP_CONTENT);
		contentText.setLayoutParams(relationParams);

		// Hook run once the sizes are set; empty here.
		onLayoutSetup();

	}

	/**
	 * Called after the layout has been set up.
	 */
	public void onLayoutSetup() {

	}

	/**
	 * This is callback function when edit button was clicked
	 * 
	 * @param view
	 */
	public void EditButtonClick(View view) {
		// The edit button opens the same menu as the menu key, so every action goes through
		// onOptionsItemSelected.
		openOptionsMenu();
	}

	// Handling events of the items in the menu
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuEdit:
			Random rand = new Random();
			// A 1 in 10 roll times showInterstitial's own 1 in 6 gives an ad about 1 time in 60
			// before the editor opens.
			if (rand.nextInt(10) == 1)
				showInterstitial();
			openEditDiary();
			break;

		case R.id.menuDelete:
			confirmDelete();
			break;

		case R.id.menuShare:
			Random rand1 = new Random();
			if (rand1.nextInt(10) == 1)
				showInterstitial();
			shareDiary();
			break;
		case R.id.menuBack:
			closeOptionsMenu();
			break;
		}

		// Returns true for any item, including ids not handled above.
		return true;
	}

	private void confirmDelete() {
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		// Not cancelable, so the dialog closes only through its two buttons; the negative button
		// has no listener and just closes it.
		builder.setMessage(R.string.confirm_delete_diary)
				.setCancelable(false)
				.setPositiveButton(R.string.agree,
						new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								DiaryDao dataSource = new DiaryDao(
										DetailDiaryActivity.this);
								dataSource.deleteDiary(diary);
								Toast.makeText(DetailDiaryActivity.this,
										R.string.delete_success,
										Toast.LENGTH_LONG).show();
								Random rand = new Random();
								// 1 in 5 here times 1 in 6 inside showInterstitial gives about 1
								// ad in 30 deletions.
								if (rand.nextInt(5) == 1)
									showInterstitial();
								openDiaryList();
							}
						})
				.setNegativeButton(R.string.exit, null).show();
	}

	private void shareDiary() {
		// Create new Intent
		Intent sendIntent = new Intent(android.content.Intent.ACTION_SEND);
		sendIntent.setType("text/plain");

		// Put text to share
		StringBuilder sharedText = new StringBuilder(diary.title);
		// The shared text has the title, the category as shown on screen, the location, the tag
		// and the content, each on its own CRLF-separated line.
		sharedText.append("\r\n").append(
				"Love category:" + categoryText.getText().toString());
		sharedText.append("\r\n").append("Location:" + diary.location);
		sharedText.append("\r\n").append("Tag:" + diary.tag);
		sharedText.append("\r\n").append(diary.content);
		sendIntent.putExtra(android.content.Intent.EXTRA_TEXT,
				sharedText.toString());

		// Copy shared text to clipboard
		try {
			// Before Honeycomb only the older text clipboard API exists; from then on a ClipData
			// is set instead.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
				ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				clipboard.setText(sharedText.toString());
			} else {
				android.content.ClipboardManager clipboard = (android.content.ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
				ClipData clip = ClipData
						.newPlainText("Copied Text", sharedText.toString());
				clipboard.setPrimaryClip(clip);
			}

			Toast.makeText(this, R.string.copy_clipboard_diary,
					Toast.LENGTH_LONG).show();
		} catch (Exception e) {
			Toast.makeText(this, R.string.error_clipboard, Toast.LENGTH_LONG)
					.show();
		}

		// The chooser opens whether or not the clipboard copy worked.
		startActivity(Intent.createChooser(sendIntent, "Share via"));
	}

	private void openDiaryList() {
		// Call List Diary activity to show list
		Intent i = getIntent();
		Intent intent = new Intent(this, ListDiaryActivity.class);

		// Passes the list's filters back with defaults 0 and -1-free ints, so the list reopens
		// with the range and category it had.
		intent.putExtra("FromDate", i.getLongExtra("FromDate", 0));
		intent.putExtra("ToDate", i.getLongExtra("ToDate", 0));
		intent.putExtra("CatID", i.getIntExtra("CatID", 0));

		startActivity(intent);
		// Finishing keeps this screen off the back stack; delete relies on it so the deleted entry
		// is not shown again.
		finish();
	}

	private void openEditDiary() {
		Intent i = getIntent();
		// Call Edit Diary activity
		Intent intent = new Intent(this, CreateEditDiary.class);

		// Add diary Id value to Intent
		intent.putExtra("ID", diary.id);
		intent.putExtra("FromDate", i.getLongExtra("FromDate", 0));
		intent.putExtra("ToDate", i.getLongExtra("ToDate", 0));
		intent.putExtra("CatID", i.getIntExtra("CatID", 0));

		startActivity(intent);
		finish();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.detail_diary, menu);
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean eventProcessed;
		switch (keyCode) {
		case KeyEvent.KEYCODE_BACK:
			// Back key returns to the diary list
			openDiaryList();
			eventProcessed = true;
			break;
		default:
			eventProcessed = super.onKeyDown(keyCode, event);
			break;
		}
		return eventProcessed;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Paired with onPause so the ad SDK and the background sound follow the screen's
		// visibility.
		adManager.onResume();
		SoundManager.playBackground(this);
	}

	/* Called when the activity is paused. */
	@Override
	public void onPause() {
		super.onPause();
		adManager.onPause();
		SoundManager.stopBackground();
	}

	/** Ends a loading run still going: its timer stops and its dialog closes. */
	private void endLoading() {
		// The fields are not cleared; a later showLoadingDialog replaces them.
		if (timer != null)
			timer.cancel();
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Stops the timer so no tick posts to a destroyed screen, and closes a dialog that is
		// still showing.
		endLoading();
	}
}
