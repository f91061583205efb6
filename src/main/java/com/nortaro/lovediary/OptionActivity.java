/*
 * Settings screen: its buttons open PasswordActivity and ListCategoryActivity. When external
 * storage is mounted it also backs up and restores diaries and categories through DiaryStorage.
 * Restore merges backup records into the DiaryDao database, giving each record not already present
 * a new id above the current maximum. After a restore, a confirmed backup and in onCreate, random
 * rolls may open a loading dialog that times an interstitial request. That ad is shown only while
 * the dialog is up. Back stops the music and returns to ListDiaryActivity.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DiaryDao;
import com.nortaro.cache.DiaryStorage;
import com.nortaro.cache.InsidePromoDialog;
import com.nortaro.cache.SoundManager;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;
import com.ironsource.mobilcore.MobileCore.LOG_TYPE;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class OptionActivity extends Activity {

	private ImageView titleImage;
	private Button passwordButton;
	private Button backupButton;
	private Button restoreButton;
	private Button editCategoryButton;
	private List<View> views;
	private InterstitialAd interstitialAd;
	private Dialog loadingDialog;
	private Timer timer = null;
	/**
	 * Ticks of the current loading run, reset to 0 at its start and after the fourth tick.
	 */
	private int counter = 0;	

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MobileCore is set up with interstitial and stickeez units before showInterstitial may
		// call it.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				LOG_TYPE.PRODUCTION, AD_UNITS.INTERSTITIAL,
				AD_UNITS.STICKEEZ);
		setContentView(R.layout.option_activity);
		
		interstitialAd = new InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // When interstitialAd.isLoaded() is true, show() is called only while the loading dialog is showing.
        // Otherwise another request is made at once.
        interstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                 if (interstitialAd.isLoaded()) {
                          if (loadingDialog!=null && loadingDialog.isShowing()) {
                                 interstitialAd.show();
                          } else {
                                 loadAd();
                          }
                 } else {
                           loadAd();
                 }
            }
        });
		// The banner ad loads independently of the interstitial logic.
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		SoundManager.playBackground(this);

		titleImage = (ImageView) this.findViewById(R.id.imgTitleConfiguration);
		passwordButton = (Button) this.findViewById(R.id.btnPassword);
		passwordButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(OptionActivity.this,
						PasswordActivity.class);
				startActivity(intent);
			}
		});

		backupButton = (Button) this.findViewById(R.id.btnBackup);
		restoreButton = (Button) this.findViewById(R.id.btnRestore);
		
		// only display backup and restore operations when external storage is available
		if (AppUtils.isExternalStorageMounted()) {
			backupButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {
					showBackupConfirm();
				}
			});
			
			restoreButton.setOnClickListener(new OnClickListener() {

				public void onClick(View arg0) {

					// restore
					Toast.makeText(
							OptionActivity.this,
							"Restore operation is in progess. Please wait....",
							Toast.LENGTH_LONG).show();
					// Backup copies are read first, then the database's current contents, so
					// membership checks compare against what existed before this restore.
					ArrayList<Category> categories = DiaryStorage
							.loadCategories();
					ArrayList<Diary> diaries = DiaryStorage.loadDiaries();
					DiaryDao diaryDao = new DiaryDao(OptionActivity.this);
					List<Category> allCategories = diaryDao.getCategories();
					List<Diary> allDiaries = diaryDao.getAllDiaries();

					// get max category id
					int maxCategoryId = diaryDao.getMaxCategoryId();
					for (Category category : categories) {
						if (!AppUtils.containsCategory(allCategories, category)) {
							maxCategoryId++;
							category.id = maxCategoryId;
							diaryDao.insertCategory(category);
						}
					}

					// get max diary id
					int maxDiaryId = diaryDao.getMaxDiaryId();
					// Diaries follow the same rule: those already present per
					// AppUtils.containsDiary are skipped, and the rest are numbered after
					// getMaxDiaryId().
					for (Diary diary : diaries) {
						if (!AppUtils.containsDiary(allDiaries, diary)) {
							maxDiaryId++;
							diary.id = maxDiaryId;
							diaryDao.insertDiary(diary);
						}
					}
					Toast.makeText(OptionActivity.this,
							"Restores data successfully!", Toast.LENGTH_LONG)
							.show();
					Random random = new Random();
	 
					// Roll of 3: 1 opens the loading dialog, 2 tries an interstitial, and 0 gives
					// a 1-in-30 chance of the promo dialog.
					int randomvalue = random.nextInt(3);
					if(randomvalue == 1) {
							showLoadingDialog();
					} else {
						if(randomvalue == 2) {
							showInterstitial();
						} else {
							int value = random.nextInt(30);
							if(value == 2) {
								new InsidePromoDialog(OptionActivity.this).show();
							} 
						}
					}
				}
			});
		} else {
			// Hidden buttons use GONE, which setupViews checks to leave them out of resizing.
			backupButton.setVisibility(View.GONE);
			restoreButton.setVisibility(View.GONE);
		}
		editCategoryButton = (Button) this
				.findViewById(R.id.btnEditCategory);
		editCategoryButton.setOnClickListener(new OnClickListener() {

			public void onClick(View arg0) {
				Intent intent = new Intent(OptionActivity.this,
						ListCategoryActivity.class);
				startActivity(intent);
			}
		});

		setupViews();

		// Same 1-in-3 rolls as after a restore, made each time the screen is created.
		Random random = new Random();
		int randomvalue = random.nextInt(3);
		if(randomvalue == 1) {
				showLoadingDialog();
		} else {
			if(randomvalue == 2) {
				showInterstitial();
			} else {
				int value = random.nextInt(30);
				if(value == 2) {
					new InsidePromoDialog(OptionActivity.this).show();
				} 
			}
		}
	}
	
	/**
	 * Opens a full-screen dialog and a timer firing at 0 ms and then every 1000 ms. About one
	 * second in, tick 2 requests the interstitial; about three seconds in, tick 4 closes the
	 * dialog, so an ad must load before then to be shown.
	 */
	private void showLoadingDialog() {
		// A run still going would tick on beside this one; it ends first.
		endLoading();
		counter = 0;
		loadingDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loadingDialog.setContentView(R.layout.dialog_loading);
		loadingDialog.show();
		timer = new Timer();
		timer.schedule(new TimerTask() {

			@Override
			public void run() {
				runTick();
			}
		}, 0, 1000);
	}

	/**
	 * Timer callbacks run off the UI thread, so the tick is posted back to it before touching
	 * counter or the dialog.
	 */
	private void runTick() {
		runOnUiThread(tickRunnable);
	}
	
	
	/**
	 * Tick 2 starts the interstitial request and tick 4 cancels the timer, clears it, resets
	 * counter and closes the dialog.
	 */
	private Runnable tickRunnable = new Runnable() {
		@Override
		public void run() {
			counter++;
			if (counter == 2) {
				loadAd();
			}

			if (counter == 4) {
				if (timer != null) {
					timer.cancel();
				}
				timer = null;
				counter = 0;
				loadingDialog.dismiss();
			}
		}
	};
	
	/**
	 * Only one roll in 6 calls MobileCore, so each call site's odds are cut sixfold; exceptions
	 * are printed and otherwise ignored.
	 */
	private void showInterstitial() {
		Random random = new Random();
		int randomValue = random.nextInt(6);
		if (randomValue == 1) {

			try {
				MobileCore.showInterstitial(OptionActivity.this, null);
			} catch (Exception exc) {
				System.out.print("MobileCore bug: " + exc.getMessage());
			}
		}
	}
	
	/**
	 * A fresh request each call; onAdLoaded in the listener decides whether it is shown.
	 */
	private void loadAd() {
		 AdRequest adRequest = new AdRequest.Builder().build();
         interstitialAd.loadAd(adRequest);
	}

	/**
	 * Asks before backing up. The dialog can't be cancelled, so the user must pick agree or exit,
	 * and exit just closes it.
	 */
	private void showBackupConfirm() {
		new AlertDialog.Builder(OptionActivity.this)
				.setMessage(R.string.confirm_backup).setCancelable(false)
				.setPositiveButton(R.string.agree, new DialogInterface.OnClickListener() {

					public void onClick(DialogInterface dialog, int arg1) {
						// backup
						Toast.makeText(
								OptionActivity.this,
								"Backup operation is in progess. Please wait....",
								Toast.LENGTH_LONG).show();
						// Both diaries and categories are read through fresh DiaryDao instances
						// and written to external storage; success needs both saves to return
						// true.
						Boolean isSuccesDiaries = DiaryStorage
								.saveDiaries((ArrayList) new DiaryDao(OptionActivity.this)
										.getAllDiaries());
						Boolean isSuccesCategories = DiaryStorage
								.saveCategories((ArrayList) new DiaryDao(
										OptionActivity.this).getCategories());
						if (isSuccesDiaries && isSuccesCategories) {
							// The message names the backup folder as "loveDiary" under the
							// external storage root.
							Toast.makeText(
									OptionActivity.this,
									"Backup your diaries successfully! All saved data located at folder:"
											+ Environment
													.getExternalStorageDirectory()
											+ "/loveDiary", Toast.LENGTH_LONG)
									.show();
							Toast.makeText(
									OptionActivity.this,
									"Backup your diaries successfully! All saved data located at folder:"
											+ Environment
													.getExternalStorageDirectory()
											+ "/loveDiary", Toast.LENGTH_LONG)
									.show();
							Random random = new Random();
	 
							// Same 1-in-3 ad rolls as after a restore, run only when the backup
							// succeeded.
							int randomvalue = random.nextInt(3);
							if(randomvalue == 1) {
									showLoadingDialog();
							} else {
								if(randomvalue == 2) {
									showInterstitial();
								} else {
									int value = random.nextInt(30);
									if(value == 2) {
										new InsidePromoDialog(OptionActivity.this).show();
									} 
								}
							}
						} else {
							Toast.makeText(
									OptionActivity.this,
									"Error: can not backup data. Please contact us via email:support@diary.example",
									Toast.LENGTH_LONG)
									.show();
						}

					}
				}).setNegativeButton(R.string.exit, null).show();
	}

	/**
	 * Collects the visible controls and passes the same list to both AppUtils helpers. Backup and
	 * restore are added only when not GONE.
	 */
	private void setupViews() {
		views = new ArrayList<View>();
		views.add(titleImage);
		views.add(passwordButton);
		if (restoreButton.getVisibility() != View.GONE) {
			views.add(restoreButton);
		}
		if (backupButton.getVisibility() != View.GONE) {
			views.add(backupButton);
		}
		views.add(editCategoryButton);
		// set total logo games
		AppUtils.setupLogoGames(this, views);
		// set size on views
		AppUtils.resizeViews(views, this);
	}

	/**
	 * Starts the diary list and finishes this screen, so it isn't left on the back stack.
	 */
	private void returnToDiaryList() {
		startActivity(new Intent(this, ListDiaryActivity.class));
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// Music stops before leaving, since the next screen is started from here.
			SoundManager.stopBackground();
			this.returnToDiaryList();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Background sound follows the lifecycle: it plays on resume and stops on pause.
		SoundManager.playBackground(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		SoundManager.stopBackground();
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
		// Stops any loading timer so no tick runs against the destroyed activity.
		endLoading();
	}
}
