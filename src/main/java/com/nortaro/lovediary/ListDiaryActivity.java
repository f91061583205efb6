/*
 * Shows a filtered, sortable list of diary entries, and after most filter changes it may, at
 * random, show an ad or promo dialog. loadDiaryList rebuilds the list from shared state: the date
 * range fields, the category and location spinner positions, the sort direction, and the static
 * search keyword and tag held in AppUtils. initDateRange has to run before initViews, because the
 * date labels and the first load read fromDate and toDate. Both spinners need adapters before any
 * load reads their positions. A one-second timer drives a loading dialog that requests an
 * interstitial on its second tick and closes on its fourth. Moving to the detail, create or option
 * screens finishes this activity, and the detail and create screens get the date range and
 * category position as extras.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Bundle;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TableRow;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DiaryDao;
import com.nortaro.cache.ExitPromoDialog;
import com.nortaro.cache.InsidePromoDialog;
import com.nortaro.cache.PromoManager;
import com.nortaro.cache.SoundManager;
import com.nortaro.cache.StringListStore;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.startapp.android.publish.StartAppAd;
import com.startapp.android.publish.StartAppSDK;

import java.io.File;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ListDiaryActivity extends Activity {

	/**
	 * Built with this activity during construction. onPause forwards the pause to it.
	 */
	private StartAppAd startAppAd = new StartAppAd(this);

	private Spinner categorySpinner;
	private Spinner locationSpinner;
	private TextView txtCategory;
	private TextView txtLocation;

	/**
	 * Bounds of the listed range, held as Calendars. initDateRange and the two date pickers set
	 * them, and loadDiaryList turns them into epoch seconds.
	 */
	private Calendar fromDate;
	private Calendar toDate;
	/**
	 * Filled by setupCategorySpinner with "All" (id 0) at index 0, so a category spinner position
	 * indexes straight into this list.
	 */
	private List<Category> categories;
	private ListView recordList;
	private TextView txtDateFrom;
	private TextView txtDateTo;
	private ImageView categoryIconView;
	private ImageView locationIconView;

	/**
	 * Either "asc" or "desc". It is kept in the "CurrentSortDirection" preferences so the order
	 * survives restarts.
	 */
	private String sortDirection;

	private Button sortButton;

	private PromoManager promoPresenter;

	private Button optionButton;

	private Button soundButton;

	private InterstitialAd interstitialAd;

	private Dialog loadingDialog;
	private Timer timer = null;
	/**
	 * Counts the ticks of the current loading run. showLoadingDialog resets it, and so does the
	 * fourth tick.
	 */
	private int tickCount = 0;
	// at the 2nd tick an interstitial is requested, at the 4th the loading dialog closes
	private Runnable tickTask = new Runnable() {

		@Override
		public void run() {
			tickCount++;
			// The timer starts with no delay and fires every second, so tick 1 arrives at once,
			// tick 2 about one second later and tick 4 about three seconds in. The dialog
			// therefore stays up for roughly three seconds.
			if (tickCount == 2) {
				requestInterstitialAd();
			} else if (tickCount == 4) {
				if (timer != null)
					timer.cancel();
				// Clearing the field lets endLoading skip the cancel later. showLoadingDialog then
				// always starts a fresh Timer.
				timer = null;
				tickCount = 0;
				// loadingDialog keeps its reference after this. The onAdLoaded check therefore
				// depends on isShowing, not on a null test.
				loadingDialog.dismiss();
			}
		}
	};

	/**
	 * Result of the latest search. The search dialog reads its size for the "found" toast.
	 */
	private List<Diary> diaries;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The SDK is initialised before showSplash uses it. AppUtils.showSplash is cleared right
		// after the first show, so later creations of this activity skip the splash.
		StartAppSDK.init(this, "YOUR_STARTAPP_DEVELOPER_ID", "YOUR_STARTAPP_APP_ID", true);

		if (AppUtils.showSplash) {
			StartAppAd.showSplash(this, savedInstanceState);
			AppUtils.showSplash = false;
		}

		// Initialises the interstitial and stickee units before initAdUnitListener registers the
		// listener that reacts to their events.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL,
				MobileCore.AD_UNITS.STICKEEZ);
		// All the findViewById calls below depend on this layout already being set.
		setContentView(R.layout.activity_list_diary);

		initAdUnitListener();

		// banner ad
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		adView.loadAd(adRequest);

		// interstital ad
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		// Each load result either shows the ad or starts another request, so loads keep chaining.
		// The ad is only shown while a loading run's dialog is up.
		interstitialAd.setAdListener(new AdListener() {
			@Override
			public void onAdLoaded() {
				// Both branches end in requestInterstitialAd(), except that interstitialAd.show() is
				// called instead while the loading dialog is on screen.
				if (interstitialAd.isLoaded()) {
					if (loadingDialog != null && loadingDialog.isShowing())
						interstitialAd.show();
					else
						requestInterstitialAd();
				} else {
					requestInterstitialAd();
				}
			}
		});

		// Created before the views so that onKeyDown can use it. Caching starts only at the end of
		// onCreate, once the views exist.
		promoPresenter = new PromoManager(this);
		SoundManager.playBackground(this);
		Intent intent = this.getIntent();
		// Must come before initViews: the labels and the first list load read the fields set here.
		intent = this.initDateRange(intent);

		initViews(intent);

		setupButtons();

		promoPresenter.startCaching();
	}

	/**
	 * Starts a loading run: a full-screen dialog plus a timer whose ticks are handled by tickTask.
	 */
	private void showLoadingDialog() {
		// A run still going would tick on beside this one; it ends first.
		endLoading();
		// A new run counts from one again, so its second tick requests the ad and its fourth ends
		// the run.
		tickCount = 0;
		loadingDialog = new Dialog(this,
				android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loadingDialog.setContentView(R.layout.dialog_loading);
		loadingDialog.show();
		// The Timer runs on its own background thread, so each tick only forwards work to
		// onTimerTick.
		timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				onTimerTick();
			}
		}, 0, 1000);
	}

	/**
	 * Views can't be touched from the Timer thread. runOnUiThread moves tickTask onto the UI
	 * thread, so tickCount and the dialog are only changed there.
	 */
	private void onTimerTick() {
		runOnUiThread(tickTask);
	}

	/**
	 * Only a STICKEEZ "ready" event does anything: the stickee is shown as soon as it is ready.
	 * Other unit types match no case.
	 */
	private void initAdUnitListener() {
		MobileCore.setAdUnitEventListener(new AdUnitEventListener() {
			@Override
			public void onAdUnitEvent(MobileCore.AD_UNITS type, EVENT_TYPE eventType) {
				switch (type) {
				case STICKEEZ: {
					if (EVENT_TYPE.AD_UNIT_READY == eventType) {
						MobileCore.showStickee(ListDiaryActivity.this);
					}
				}
					break;
				}
			}
		});
	}

	/**
	 * Each call builds a new request. Its result arrives in the AdListener set in onCreate, which
	 * may show the ad or request again.
	 */
	private void requestInterstitialAd() {
		AdRequest adRequest = new AdRequest.Builder()
				.build();
		interstitialAd.loadAd(adRequest);

	}

	/**
	 * Reads epoch-millisecond extras "FromDate" and "ToDate". A value of 0, which is also what an
	 * absent extra gives, picks the defaults. Example: opened at 14:25 on 15 March of a non-leap
	 * year, the range runs from 13 February 00:00:00.000 to 15 March 23:59:59.000. The intent is
	 * returned unchanged.
	 */
	public Intent initDateRange(Intent intent) {
		// set "from date" value to "last one month"
		long from = intent.getLongExtra("FromDate", 0);
		this.fromDate = Calendar.getInstance();
		// if not specified fromdate, specify fromDate to the start of the day 30 days ago
		if (from == 0) {
			// Calendar.add carries across month and year boundaries, so thirty days back from 15
			// March lands on 13 February.
			this.fromDate.add(Calendar.DAY_OF_MONTH, -30);
			this.fromDate.set(Calendar.MILLISECOND, 0);
			this.fromDate.set(Calendar.SECOND, 0);
			this.fromDate.set(Calendar.HOUR_OF_DAY, 0);
			this.fromDate.set(Calendar.MINUTE, 0);
		} else {
			this.fromDate.setTimeInMillis(from);
		}

		long to = intent.getLongExtra("ToDate", 0);
		this.toDate = Calendar.getInstance();
		// if not specified todate, specify todate to the end of today
		if (to != 0) {
			this.toDate.setTimeInMillis(to);
		} else {
			// Only the time fields change, so toDate stays on today and moves to its last whole
			// second.
			this.toDate.set(Calendar.MILLISECOND, 0);
			this.toDate.set(Calendar.SECOND, 59);
			this.toDate.set(Calendar.HOUR_OF_DAY, 23);
			this.toDate.set(Calendar.MINUTE, 59);
		}
		return intent;
	}

	@SuppressWarnings("deprecation")
	public void initViews(Intent intent) {
		// A value that was never saved reads as empty and falls back to "desc", newest-first order
		// being the usual assumption.
		this.sortDirection = this
				.getSharedPreferences("CurrentSortDirection",
						Context.MODE_PRIVATE).getString("sortDirection", "");
		if ("".equals(this.sortDirection)) {
			this.sortDirection = "desc";
		}
		// category spinner position passed in by the caller
		int categoryId = intent.getIntExtra("CatID", 0);

		// Must be found before the first loadDiaryList call, which sets its adapter.
		this.recordList = (ListView) this.findViewById(R.id.listViewRecords);

		// from to dates
		this.txtDateFrom = (TextView) this.findViewById(R.id.txtDateFrom);
		this.txtDateTo = (TextView) this.findViewById(R.id.txtDateTo);
		// Needs txtDateFrom and txtDateTo, which the lines just above find.
		this.updateFromDateLabel();
		this.updateToDateLabel();

		// init category widgets
		this.categoryRow = (LinearLayout) this.findViewById(R.id.parentCategory);
		this.categorySpinner = (Spinner) this
				.findViewById(R.id.spinnerCategory);
		this.txtCategory = (TextView) this.findViewById(R.id.txtCategory);
		this.categoryIconView = (ImageView) this
				.findViewById(R.id.imgEmulatorCategory);

		this.locationRow = (LinearLayout) this.findViewById(R.id.parentLocation);
		this.locationSpinner = (Spinner) this
				.findViewById(R.id.spinnerLocation);
		this.txtLocation = (TextView) this.findViewById(R.id.txtLocation);
		this.locationIconView = (ImageView) this
				.findViewById(R.id.imgEmulatorLocation);

		// setup category spinner
		this.setupCategorySpinner();
		// select category
		this.categorySpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					// Reloads with the new category, then takes at most one random extra. Here a
					// loading run comes 1 time in 10 and the MobileCore path 1 in 10. Failing
					// both, there is a 1 in 30 chance of a promo dialog, then a 1 in 100 chance of
					// a stickee if one is ready.
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						loadDiaryList(sortDirection, AppUtils.searchKeyword, AppUtils.searchTag);

						Random generator = new Random();
						int som = generator.nextInt(10);
						if (som == 1) {
							showLoadingDialog();
						} else if (som == 2) {
							showMobileCoreInterstitial();
						} else if (generator.nextInt(30) == 2) {
							new InsidePromoDialog(ListDiaryActivity.this)
									.show();
						} else if (generator.nextInt(100) == 2
								&& MobileCore.isStickeeReady()) {
							MobileCore.showStickee(ListDiaryActivity.this);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});

		// setup location spinner: before the first selection, which may load the list at once
		this.setupLocationSpinner();

		// categoryId is a spinner position, since callers pass getSelectedItemPosition, not a
		// Category id. 0 selects "All". Setting it here can trigger the listener above, which is
		// why locations must already be loaded.
		this.categorySpinner.setSelection(categoryId);

		// select location
		this.locationSpinner
				.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
					@Override
					public void onItemSelected(AdapterView<?> arg0, View arg1,
							int arg2, long arg3) {
						// Same flow as for categories, with a 1 in 8 draw and a 1 in 120 stickee
						// chance.
						loadDiaryList(sortDirection, AppUtils.searchKeyword, AppUtils.searchTag);
						Random generator = new Random();
						int som = generator.nextInt(8);
						if (som == 1) {
							showLoadingDialog();
						} else if (som == 2) {
							showMobileCoreInterstitial();
						} else if (generator.nextInt(30) == 2) {
							new InsidePromoDialog(ListDiaryActivity.this)
									.show();
						} else if (generator.nextInt(120) == 2
								&& MobileCore.isStickeeReady()) {
							MobileCore.showStickee(ListDiaryActivity.this);
						}
					}

					@Override
					public void onNothingSelected(AdapterView<?> arg0) {
					}
				});
		// Starts on "All", the entry setupLocationSpinner put at position 0.
		this.locationSpinner.setSelection(0);

		this.fromDateRow = (LinearLayout) this.findViewById(R.id.parentDateFrom);
		this.toDateRow = (LinearLayout) this.findViewById(R.id.parentDateTo);

		// date range
		this.toDateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The picker opens on the current toDate. The search filter is cleared as soon as
				// the picker opens, even if it is then cancelled without picking a date.
				DatePickerDialog dtDialog = new DatePickerDialog(ListDiaryActivity.this,
						toDateListener, toDate.get(Calendar.YEAR),
						toDate.get(Calendar.MONTH),
						toDate.get(Calendar.DAY_OF_MONTH));
				dtDialog.show();
				clearSearchFilter();
			}
		});

		this.fromDateRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				DatePickerDialog dtDialog = new DatePickerDialog(ListDiaryActivity.this,
						fromDateListener, fromDate.get(Calendar.YEAR),
						fromDate.get(Calendar.MONTH),
						fromDate.get(Calendar.DAY_OF_MONTH));
				dtDialog.show();
				clearSearchFilter();
			}
		});

		// sort button
		this.sortButton = (Button) this.findViewById(R.id.btnSort);
		// Any value other than "asc" flips to "asc". Each flip reloads the list and then saves the
		// new direction.
		sortButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if ("asc".equals(sortDirection))
					sortDirection = "desc";
				else
					sortDirection = "asc";
				loadDiaryList(sortDirection, AppUtils.searchKeyword, AppUtils.searchTag);

				Random generator = new Random();
				int som = generator.nextInt(8);
				if (som == 1) {
					showLoadingDialog();
				} else if (som == 2) {
					showMobileCoreInterstitial();
				} else if (generator.nextInt(28) == 2) {
					new InsidePromoDialog(ListDiaryActivity.this).show();
				} else if (generator.nextInt(120) == 2
						&& MobileCore.isStickeeReady()) {
					MobileCore.showStickee(ListDiaryActivity.this);
				}

				// commit writes synchronously, so the next initViews reads the new direction.
				SharedPreferences.Editor editor = getSharedPreferences(
						"CurrentSortDirection", Context.MODE_PRIVATE).edit();
				editor.putString("sortDirection", sortDirection);
				editor.commit();
			}
		});

		// init list view
		this.loadDiaryList(sortDirection, AppUtils.searchKeyword, AppUtils.searchTag);

		// setup option button
		this.optionButton = (Button) this.findViewById(R.id.btnOption);
		this.optionButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the options screen and finishes this one; the range and filters are not
				// passed along.
				Intent intent = new Intent(ListDiaryActivity.this,
						OptionActivity.class);
				startActivity(intent);
				finish();
			}
		});

		// create the app folder on external storage
		if (AppUtils.isExternalStorageMounted()) {
			// Creates a single "loveDiary" folder on external storage when it is mounted. mkdir
			// makes only that one level.
			File mediaFile = new File(Environment.getExternalStorageDirectory()
					+ "/loveDiary/");
			if (!mediaFile.exists()) {
				mediaFile.mkdir();
			}
		}
	}

	/**
	 * Goes on to show only 1 call in 6. From the category listener that makes about 1 in 60
	 * selections. Any exception from showInterstitial is printed to stdout and swallowed.
	 */
	private void showMobileCoreInterstitial() {
		Random generator = new Random();
		int som = generator.nextInt(6);
		if (som == 1)
			try {
				MobileCore.showInterstitial(ListDiaryActivity.this, null);
			} catch (Exception e) {
				System.out.print("MobileCore bug: " + e.getMessage());
			}
	}

	@SuppressWarnings("deprecation")
	private void setupButtons() {
		// +新規ボタン 左詰め
		Button btnAdd = (Button) this.findViewById(R.id.btnAddDiary);
		List<View> views = new ArrayList<View>();
		views.add(btnAdd);

		LinearLayout pnlCategory = (LinearLayout) this.findViewById(R.id.parentCategory);
		views.add(pnlCategory);
		LinearLayout pnlDateFrom = (LinearLayout) this.findViewById(R.id.parentDateFrom);
		views.add(pnlDateFrom);
		LinearLayout pnlDateTo = (LinearLayout) this.findViewById(R.id.parentDateTo);
		views.add(pnlDateTo);
		LinearLayout pnlLocation = (LinearLayout) this.findViewById(R.id.parentLocation);
		views.add(pnlLocation);

		TextView txtdayseparator = (TextView) this.findViewById(R.id.txtDateSeparator);
		views.add(txtdayseparator);

		views.add(categorySpinner);
		views.add(categoryIconView);
		views.add(locationIconView);

		TextView txtGap = (TextView) this.findViewById(R.id.txtTitleGap1);
		views.add(txtGap);

		views.add(optionButton);

		// ヘルプ
		Button btnHelp = (Button) this.findViewById(R.id.btnHelp);
		btnHelp.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(ListDiaryActivity.this,
						HelpActivity.class);
				startActivity(intent);
			}
		});
		views.add(btnHelp);

		// 音ボタン
		this.soundButton = (Button) this.findViewById(R.id.btnSound);
		// The button's tag holds the sound state: "SOUND_OFF" when muted, "" otherwise. The click
		// handler reads it to pick a branch.
		if (SoundManager.soundEnabled) {
			this.soundButton.setTag("");
			this.soundButton.setBackgroundResource(R.drawable.command_music);
		} else {
			this.soundButton.setTag("SOUND_OFF");
			this.soundButton
					.setBackgroundResource(R.drawable.command_music_off);
		}
		this.soundButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// When the tag is "SOUND_OFF", sound is turned on and the music starts; otherwise
				// sound is turned off and the music stops. Each time, the tag, the icon and
				// SoundManager's setting change together.
				if (soundButton.getTag().toString() == "SOUND_OFF") {
					soundButton.setTag("");
					soundButton.setBackgroundResource(R.drawable.command_music);

					SoundManager.setSoundEnabled(ListDiaryActivity.this, true);

					SoundManager.playBackground(ListDiaryActivity.this);
				} else {
					soundButton.setTag("SOUND_OFF");
					soundButton
							.setBackgroundResource(R.drawable.command_music_off);

					SoundManager.setSoundEnabled(ListDiaryActivity.this, false);

					SoundManager.stopBackground();
				}
			}
		});
		views.add(this.soundButton);

		TextView txtGapRight = (TextView) this.findViewById(R.id.txtTitleGap2);
		views.add(txtGapRight);

		// ソート
		views.add(this.sortButton);

		// 検索
		Button btnSearch = (Button) this.findViewById(R.id.btnSearch);
		views.add(btnSearch);
		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				showSearchDialog();
			}
		});

		TextView txtHeight = (TextView) this
				.findViewById(R.id.txtTitleGapHeight);
		views.add(txtHeight);

		adjustTitleLayout();

		AppUtils.setupLogoGames(this, views);
		AppUtils.resizeViews(views, this);
	}

	/**
	 * Scales the title panel's declared layout size from a 600×1024 design to the screen. Example:
	 * width 600, screen width 1080 and density 3 give 600*1080/600/3 = 360. The new params are
	 * TableRow ones, matching the panel's parent.
	 */
	public void adjustTitleLayout() {
		LinearLayout parent = (LinearLayout) this
				.findViewById(R.id.pnlLoveDiaryTitle);
		ViewGroup.LayoutParams l = parent.getLayoutParams();
		int width = (int) (l.width * AppUtils.screenWidth / 600 / AppUtils.density);
		int height = (int) (l.height * AppUtils.screenHeight / 1024 / AppUtils.density);
		parent.setLayoutParams(new TableRow.LayoutParams(width, height));
	}

	/**
	 * Converts the range to seconds and reads both spinner positions, so both spinners need
	 * adapters first. It then searches, maps each Diary to a row map for RecordAdapter and
	 * installs a new adapter and click listener. A "title" argument carries the search keyword.
	 */
	private void loadDiaryList(String sortOrder, String title, String tag) {
		// Milliseconds become seconds by truncation: 1,700,000,000,123 ms becomes 1,700,000,000.
		long fromTimeStamp = this.fromDate.getTimeInMillis() / 1000;
		long toTimeStamp = this.toDate.getTimeInMillis() / 1000;
		int catId = this.categories.get(
				this.categorySpinner.getSelectedItemPosition()).id;
		// show selected category
		this.txtCategory.setText(this.categories.get(
				this.categorySpinner.getSelectedItemPosition()).name);
		// show selected location
		this.txtLocation.setText(this.locations.get(
				this.locationSpinner.getSelectedItemPosition()));
		// The "All" entry becomes an empty location for the search.
		String location = "All".equals(txtLocation.getText().toString()) ? ""
				: txtLocation.getText().toString();

		this.diaries = new DiaryDao(this).searchDiaries(fromTimeStamp,
				toTimeStamp, catId, sortOrder, location, title, tag);

		// Tag and location are each stored under two keys ("tagtext"/"tag" and
		// "locationtext"/"location"), both with the same value.
		List<HashMap<String, Object>> diaryList = new ArrayList<HashMap<String, Object>>();
		for (int i = 0; i < this.diaries.size(); i++) {
			Diary diary = this.diaries.get(i);
			HashMap<String, Object> map = new HashMap<String, Object>();
			map.put("id", diary.id);
			map.put("title", diary.title);
			map.put("description", diary.content);
			map.put("Date", diary.date);
			map.put("catid", diary.categoryId);
			map.put("Smile", diary.smile);
			map.put("locationtext", diary.location);
			map.put("tagtext", diary.tag);
			map.put("imagepath", diary.imagePath);
			map.put("tag", diary.tag);
			map.put("location", diary.location);
			diaryList.add(map);
		}
		RecordAdapter adapter = new RecordAdapter(this, diaryList, this,
				this.recordList);
		this.recordList.setAdapter(adapter);
		this.recordList.setCacheColorHint(Color.TRANSPARENT);

		this.recordList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> adapter, View v, int position,
					long id) {
				Intent intent = new Intent(ListDiaryActivity.this,
						DetailDiaryActivity.class);
				// Sends the row id along with the same range and category-position extras that
				// initDateRange and initViews read.
				intent.putExtra("ID", id);
				intent.putExtra("FromDate", fromDate.getTimeInMillis());
				intent.putExtra("ToDate", toDate.getTimeInMillis());
				intent.putExtra("CatID",
						ListDiaryActivity.this.categorySpinner
								.getSelectedItemPosition());
				startActivity(intent);
				finish();
			}
		});
	}

	/**
	 * Formats the date as month/day/year. Calendar.MONTH is zero-based, so January (0) shows as 1
	 * and the 5th of January starts as "1/5/".
	 */
	private void updateFromDateLabel() {
		StringBuilder fromDateText = new StringBuilder()
				.append(this.fromDate.get(Calendar.MONTH) + 1).append("/")
				.append(this.fromDate.get(Calendar.DAY_OF_MONTH)).append("/")
				.append(this.fromDate.get(Calendar.YEAR));

		this.txtDateFrom.setText(fromDateText);
	}

	private void updateToDateLabel() {
		StringBuilder toDateText = new StringBuilder()
				.append(this.toDate.get(Calendar.MONTH) + 1).append("/")
				.append(this.toDate.get(Calendar.DAY_OF_MONTH)).append("/")
				.append(this.toDate.get(Calendar.YEAR));

		this.txtDateTo.setText(toDateText);
	}

	/**
	 * Only year, month and day change, so fromDate keeps its time of day, such as the 00:00:00
	 * default. After the reload, a 1 in 9 draw can start a loading run.
	 */
	private DatePickerDialog.OnDateSetListener fromDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			fromDate.set(Calendar.YEAR, view.getYear());
			fromDate.set(Calendar.MONTH, view.getMonth());
			fromDate.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());

			updateFromDateLabel();
			loadDiaryList(sortDirection, AppUtils.searchKeyword, AppUtils.searchTag);
			
			Random generator = new Random();
			int som = generator.nextInt(9);
			if (som == 1) {
				showLoadingDialog();
			} else if (som == 2) {
				showMobileCoreInterstitial();
			} else if (generator.nextInt(28) == 2) {
				new InsidePromoDialog(ListDiaryActivity.this).show();
			} else if (generator.nextInt(120) == 2 && MobileCore.isStickeeReady()) {
				MobileCore.showStickee(ListDiaryActivity.this);
			}
		}
	};

	/**
	 * Like the "from" listener, only the date fields change, so the 23:59:59 end-of-day default
	 * time is kept.
	 */
	private DatePickerDialog.OnDateSetListener toDateListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			toDate.set(Calendar.YEAR, view.getYear());
			toDate.set(Calendar.MONTH, view.getMonth());
			toDate.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());

			updateToDateLabel();
			loadDiaryList(sortDirection, AppUtils.searchKeyword, AppUtils.searchTag);
			Random generator = new Random();
			int som = generator.nextInt(9);
			if (som == 1) {
				showLoadingDialog();
			} else if (som == 2) {
				showMobileCoreInterstitial();
			} else if (generator.nextInt(28) == 2) {
				new InsidePromoDialog(ListDiaryActivity.this).show();
			} else if (generator.nextInt(120) == 2 && MobileCore.isStickeeReady()) {
				MobileCore.showStickee(ListDiaryActivity.this);
			}
		}
	};

	/**
	 * Opens the create screen with the current range and category position as extras, then
	 * finishes this activity.
	 */
	public void OnAddNewClick(View v) {
		Intent intent = new Intent(this, CreateEditDiary.class);
		intent.putExtra("FromDate", fromDate.getTimeInMillis());
		intent.putExtra("ToDate", toDate.getTimeInMillis());
		intent.putExtra("CatID", this.categorySpinner.getSelectedItemPosition());
		startActivity(intent);
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		boolean result;
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			showExitAd();
			SoundManager.stopBackground();
			result = true;
		} else
			result = super.onKeyDown(keyCode, event);

		return result;
	}

	/**
	 * One time in four the PromoManager's exit dialog is used, otherwise an ExitPromoDialog. The
	 * music is stopped here too.
	 */
	public void showExitAd() {
		Random generator = new Random();
		int som = generator.nextInt(4);
		if (som == 1) {
			promoPresenter.showExitDialog();
		} else {
			new ExitPromoDialog(this).show();
		}
		SoundManager.stopBackground();
	}

	@Override
	public void onResume() {
		super.onResume();
		SoundManager.playBackground(this);
	}

	@Override
	public void onPause() {
		super.onPause();
		SoundManager.stopBackground();
		startAppAd.onPause();
	}

	/**
	 * Loaded locations with "All" inserted at index 0, in step with the location spinner's
	 * positions. tags follows the same rule and is reloaded each time the search dialog opens.
	 */
	private ArrayList<String> locations;
	private ArrayList<String> tags;
	private LinearLayout categoryRow;
	private LinearLayout fromDateRow;
	private LinearLayout toDateRow;
	private LinearLayout locationRow;

	/**
	 * Loads the categories, puts an "All" pseudo-category with id 0 in front and binds them to the
	 * spinner. A tap on the row opens the spinner and clears the search filter; a tap on the label
	 * only opens it.
	 */
	private void setupCategorySpinner() {
		String[] from = new String[] { "categorytext" };
		int[] to = new int[] { android.R.id.text1 };

		this.categories = new DiaryDao(this).getCategories();
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		Category cat = new Category();
		cat.id = 0;
		cat.name = "All";
		this.categories.add(0, cat);
		for (Category ct : categories) {
			list.add(categoryToMap(ct));
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				android.R.layout.simple_spinner_item, from, to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.categorySpinner.setAdapter(adapter);

		this.txtCategory.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categorySpinner.performClick();
			}
		});
		this.categoryRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				categorySpinner.performClick();
				clearSearchFilter();
			}
		});
	}

	private void setupLocationSpinner() {
		String[] from = new String[] { "locationtext" };
		int[] to = new int[] { android.R.id.text1 };

		this.locations = StringListStore.loadStringList(this,
				"FILE_KEY_LOCATION");
		this.locations.add(0, "All");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String s : this.locations) {
			list.add(toSpinnerMap(s, "locationtext"));
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				android.R.layout.simple_spinner_item, from, to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		this.locationSpinner.setAdapter(adapter);

		this.txtLocation.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationSpinner.performClick();
			}
		});
		this.locationRow.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				locationSpinner.performClick();
				clearSearchFilter();
			}
		});
	}

	/**
	 * The adapter reads only "categorytext". The second entry is keyed by the id's string form.
	 */
	private Map<String, String> categoryToMap(Category category) {
		Map<String, String> map = new HashMap<String, String>();
		map.put("categorytext", category.name);
		map.put(String.valueOf(category.id), category.name);
		return map;
	}

	private Map<String, String> toSpinnerMap(String name, String key) {
		Map<String, String> map = new HashMap<String, String>();
		map.put(key, name);
		map.put(name, name);

		return map;
	}

	/**
	 * Builds the search dialog, filled in from the static keyword and tag. Search stores the new
	 * filter, reloads, shows the number of hits and, one time in four, starts a loading run.
	 */
	private void showSearchDialog() {
		final Dialog dialog = new Dialog(this, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog_search);

		final EditText txtKeyWord = (EditText) dialog
				.findViewById(R.id.txtKeyword);
		final Spinner spinnerTag = (Spinner) dialog
				.findViewById(R.id.spinnerTag);
		Button btnSearch = (Button) dialog.findViewById(R.id.btnSearch);
		LinearLayout pnlContainer = (LinearLayout) dialog
				.findViewById(R.id.containerSearch);
		TextView lblKeyWord = (TextView) dialog.findViewById(R.id.lblKeyWord);
		TextView lblTag = (TextView) dialog.findViewById(R.id.lblTag);

		List<View> views = new ArrayList<View>();
		views.add(btnSearch);
		views.add(lblKeyWord);
		views.add(lblTag);
		views.add(txtKeyWord);
		views.add(spinnerTag);

		// Must run before the selection loop below, since it refills this.tags.
		this.setupTagSpinner(spinnerTag);

		txtKeyWord.setText(AppUtils.searchKeyword);
		// indexOf gives the first match. If nothing matches, the spinner stays on position 0,
		// which is "All".
		for (String s : this.tags) {
			if (s.equals(AppUtils.searchTag)) {
				spinnerTag.setSelection(this.tags.indexOf(s));
				break;
			}
		}

		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});

		btnSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AppUtils.searchKeyword = txtKeyWord.getText().toString();
				// Position 0 is "All", which becomes an empty tag, meaning no tag filter.
				if (spinnerTag.getSelectedItemPosition() == 0) {
					AppUtils.searchTag = "";
				} else {
					AppUtils.searchTag = tags.get(spinnerTag
							.getSelectedItemPosition());
				}
				loadDiaryList(sortDirection, AppUtils.searchKeyword, AppUtils.searchTag);
				Toast.makeText(
						ListDiaryActivity.this,
						new StringBuilder().append(diaries.size())
								.append(" diary(diaries) found").toString(),
						Toast.LENGTH_SHORT).show();
				dialog.dismiss();

				Random generator = new Random();
				int som = generator.nextInt(4);
				if (som == 1) {
					showLoadingDialog();

				} else if (som == 2) {
					showMobileCoreInterstitial();
				} else if (generator.nextInt(28) == 2) {
					new InsidePromoDialog(ListDiaryActivity.this).show();
				} else if (generator.nextInt(120) == 2
						&& MobileCore.isStickeeReady()) {
					MobileCore.showStickee(ListDiaryActivity.this);
				}
			}
		});
		dialog.show();

		// Resized only after show(). Like the title panel, the size is scaled from a 600×1024
		// design and set with FrameLayout params.
		ViewGroup.LayoutParams l = pnlContainer.getLayoutParams();
		final int width = (int) (l.width * AppUtils.screenWidth / 600 / AppUtils.density);
		final int height = (int) (l.height * AppUtils.screenHeight / 1024 / AppUtils.density);
		pnlContainer.setLayoutParams(new FrameLayout.LayoutParams(width,
				height));

		AppUtils.resizeViews(views, this);
	}

	/**
	 * The list is built fresh from the "FILE_KEY_TAG" store with "All" in front, so list positions
	 * match this.tags.
	 */
	private void setupTagSpinner(Spinner tagSpinner) {
		String[] from = new String[] { "tagtext" };
		int[] to = new int[] { android.R.id.text1 };

		this.tags = StringListStore.loadStringList(this,
				"FILE_KEY_TAG");
		this.tags.add(0, "All");
		List<Map<String, String>> list = new ArrayList<Map<String, String>>();
		for (String s : this.tags) {
			list.add(toSpinnerMap(s, "tagtext"));
		}

		SimpleAdapter adapter = new SimpleAdapter(this, list,
				android.R.layout.simple_spinner_item, from, to);
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		tagSpinner.setAdapter(adapter);
	}

	/**
	 * Only resets the static search state. Nothing reloads here; the next loadDiaryList call, from
	 * a date pick or spinner selection, uses the empty filter.
	 */
	private void clearSearchFilter() {
		AppUtils.searchTag = "";
		AppUtils.searchKeyword = "";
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
		// Ends any loading run so the timer doesn't keep ticking, or touch the dialog, once the
		// activity is destroyed.
		super.onDestroy();
		endLoading();
	}
}
