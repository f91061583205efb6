/*
 * Runs a form that creates a diary entry or edits a stored one, chosen by the "ID" extra and
 * loaded through DiaryDao before any view is filled. Pickers, the emotion grid, the category
 * spinner, the tag and location screens and the image chooser each change either the shared diary
 * object or the views, and most of them set dirty, which hasUnsavedChanges combines with a text
 * comparison to decide whether Back asks before leaving. Tags and location travel to and from
 * their list screens through static AppUtils fields, which onResume copies back into the form.
 * saveDiary reads every view into diary and inserts or updates by id; Save then clears the form
 * for another entry, while Save-and-exit opens the list with the extras this screen was started
 * with. Ads are shown only after random draws in onCreate, on saves and after an image is picked;
 * a loading dialog ticks once a second, requests an interstitial on its second tick and closes on
 * its fourth.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.TimePicker;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DiaryDao;
import com.nortaro.cache.InsidePromoDialog;
import com.nortaro.cache.SoundManager;
import com.google.android.gms.ads.AdView;
import com.ironsource.mobilcore.AdUnitEventListener;
import com.ironsource.mobilcore.MobileCore;
import com.vungle.publisher.EventListener;
import com.vungle.publisher.VunglePub;

import java.io.File;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class CreateEditDiary extends Activity {
	/**
	 * The entry being edited: a stored row when its id is above 0, otherwise one that saveDiary
	 * will insert. Its calendar holds the picked date and time until saveDiary turns it into
	 * seconds.
	 */
	private Diary diary;

	/**
	 * Set when the camera is chosen; onActivityResult falls back to it when imageUri is null.
	 */
	private File cameraFile;
	private Uri imageUri;
	private ImageView mainImage;
	private ImageView emotionButton;
	private Button iconButton;
	private EditText titleEditText;
	private EditText noteEditText;

	private TextView dateText;
	private TextView timeText;
	private DateFormat timeFormat;

	private List<Category> categories;
	private Spinner categorySpinner;
	// The category position the form was loaded with; picking another one is a change.
	private int categoryPosition = 0;
	private TextView categoryLabel;
	private ImageView categoryIcon;
	private LinearLayout categoryPanel;

	private LinearLayout tagPanel;
	private TextView tagText;

	private LinearLayout locationPanel;
	private TextView locationText;

	/**
	 * Empty string means no image; after a pick, updateImagePath rewrites it to a name under the
	 * loveDiary folder, and saveDiary copies it into the diary.
	 */
	private String imagePath;
	/**
	 * Set by date, time, emotion and category changes, tag and location panel clicks and image
	 * picks; only resetForm clears it. Typed text is not tracked here but compared directly in
	 * hasUnsavedChanges.
	 */
	private Boolean dirty = false;
	private Activity activity;
	private AlertDialog.Builder unsavedDialogBuilder;
	private com.google.android.gms.ads.InterstitialAd interstitialAd;

	final VunglePub adManager = VunglePub.getInstance();
	private final EventListener adListener = new EventListener()
	{

	};

	private View.OnClickListener dateClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createPickerDialog(0).show();
		}
	};

	/**
	 * Reads the fields back from the picker view rather than the arguments. The month is 0-based,
	 * so a picker month index of 0 shows as "1" in the month/day/year text.
	 */
	private DatePickerDialog.OnDateSetListener dateSetListener = new DatePickerDialog.OnDateSetListener() {
		@Override
		public void onDateSet(final DatePicker view, final int year, final int monthOfYear, final int dayOfMonth) {
			dirty = true;
			diary.calendar.set(Calendar.YEAR, view.getYear());
			diary.calendar.set(Calendar.MONTH, view.getMonth());
			diary.calendar.set(Calendar.DAY_OF_MONTH, view.getDayOfMonth());
			dateText.setText(new StringBuilder().append(view.getMonth() + 1).append("/")
					.append(view.getDayOfMonth()).append("/").append(view.getYear()));
		}
	};

	/**
	 * Only hour and minute change here; saveDiary zeroes seconds and milliseconds later.
	 */
	private TimePickerDialog.OnTimeSetListener timeSetListener = new TimePickerDialog.OnTimeSetListener() {
		@Override
		public void onTimeSet(final TimePicker view, final int hourOfDay, final int minute) {
			dirty = true;
			diary.calendar.set(Calendar.HOUR_OF_DAY, hourOfDay);
			diary.calendar.set(Calendar.MINUTE, minute);
			timeText.setText(timeFormat.format(diary.calendar.getTime()));
		}
	};

	private View.OnClickListener timeClickListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			createPickerDialog(1).show();
		}
	};

	/**
	 * The timer fires at once and then every 1000 ms on its own thread; loadingTask counts the
	 * ticks.
	 */
	private void showLoadingDialog()
	{
		// A run still going would tick on beside this one; it ends first.
		endLoading();
		loadingTicks = 0;
		loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
		loadingDialog.setContentView(R.layout.dialog_loading);
		loadingDialog.show();
		loadingTimer = new Timer();
		loadingTimer.schedule(new TimerTask() {
			@Override
			public void run() {
				onLoadingTick();
			}
		}, 0, 1000);
	}

	private Timer loadingTimer = null;

	/**
	 * Runs on the timer thread, so the work is posted to the UI thread, where the dialog and the
	 * ad request may be touched.
	 */
	private void onLoadingTick()
	{
		runOnUiThread(loadingTask);
	}

	private int loadingTicks = 0;
	private Dialog loadingDialog;

	/**
	 * The first tick comes at about 0 ms and makes the count 1, so the ad request goes out near 1
	 * s and the dialog closes near 3 s. The interstitial listener shows an ad only while this
	 * dialog is still showing.
	 */
	private Runnable loadingTask = new Runnable() {
		@Override
		public void run() {
			loadingTicks ++;
			if (loadingTicks == 2)
				loadAdRequest();
			if (loadingTicks == 4)
			{
				// end loading
				if (loadingTimer != null)
					loadingTimer.cancel();
				loadingTimer = null;
				loadingTicks = 0;
				loadingDialog.dismiss();
			}
		};
	};

	/**
	 * Copies the form into diary, then writes it with updateDiary when the id is above 0 and
	 * insertDiary otherwise. The spinner position indexes categories directly, because the adapter
	 * was built from that list in the same order.
	 */
	private void saveDiary()
	{
		DiaryDao dao = new DiaryDao(this);
		// Construct diary details
		diary.categoryId = categories.get(categorySpinner.getSelectedItemPosition()).id;
		diary.smile = emotionButton.getTag().toString();
		diary.title = titleEditText.getText().toString();
		diary.content = noteEditText.getText().toString();
		// Zeroing seconds and milliseconds makes the stored value a whole minute: a time of
		// 12:30:45.678 becomes 12:30:00.000, and its milliseconds divided by 1000 give the seconds
		// stored in date.
		diary.calendar.set(Calendar.SECOND, 0);
		diary.calendar.set(Calendar.MILLISECOND, 0);
		diary.date = diary.calendar.getTimeInMillis() / 1000;
		diary.tag = tagText.getText().toString();
		diary.location = locationText.getText().toString();
		diary.imagePath = imagePath;

		if (diary.id > 0) {
			dao.updateDiary(diary);
			Toast.makeText(this, R.string.update_diary_success, Toast.LENGTH_LONG).show();
		} else {
			dao.insertDiary(diary);
			Toast.makeText(this, R.string.add_diary_success, Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Each grid item is a resource name such as "drawable/smile_1"; getIdentifier turns it into
	 * the image, and the tag keeps the name so saveDiary stores it.
	 */
	public void ShowEmotion(View v)
	{
		final AlertDialog dialogContent;
		
		dialogContent= new AlertDialog.Builder(this).create();
		dialogContent.setTitle(R.string.emotion);
		
		LayoutInflater layoutInflaterAndroid = LayoutInflater.from(this);
		View dialogContentView = layoutInflaterAndroid.inflate(R.layout.emotion_list, null);
		GridView gv = (GridView)dialogContentView.findViewById(R.id.gridviewEmotion);
		final EmotionAdapter adapter = new EmotionAdapter(this);
		
		gv.setAdapter(adapter);
		gv.setOnItemClickListener(new AdapterView.OnItemClickListener()
		{
			@Override
			public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) 
			{
				dirty = true;
				String emotionString = (String) adapter.getItem(arg2);
				emotionButton.setImageResource(getResources().getIdentifier(emotionString, null, getPackageName()));
				emotionButton.setTag(emotionString);
				dialogContent.cancel();
			}
		});
		
		dialogContent.setView(dialogContentView);
		dialogContent.show();
	}
	
	/**
	 * The 1 in 10 draw here and the 1 in 6 draw inside showInterstitialAd give about 1 chance in
	 * 60 of an ad per save.
	 */
	public void onClickButtonSave(View v)
	{
		saveDiary();
		resetForm();
		if (new Random().nextInt(10) == 1)
			showInterstitialAd();
	}

	/**
	 * A fresh Diary stamped with the current time replaces the saved one, so the next Save writes
	 * a new entry rather than editing the last.
	 */
	private void resetForm() {
		dirty = false;
		// Stay on the screen to create a new diary
		diary = new Diary();
		diary.calendar = Calendar.getInstance();
		resetFormInput();
	}
	
	/**
	 * Forwards FromDate, ToDate and CatID from the intent that opened this form, each 0 when
	 * absent. finish removes this screen so Back from the list does not return here.
	 */
	private void goToDiaryList()
	{
		Intent oldIntent = getIntent();
		Intent listIntent = new Intent(this, ListDiaryActivity.class);
		listIntent.putExtra("FromDate", oldIntent.getLongExtra("FromDate", 0));
		listIntent.putExtra("ToDate", oldIntent.getLongExtra("ToDate", 0));
		listIntent.putExtra("CatID", oldIntent.getIntExtra("CatID", 0));
		startActivity(listIntent);
		finish();
	}
	
	/**
	 * Unlike onClickButtonSave, the ad draw happens before the save.
	 */
	public void onClickButtonSaveExit(View v)
	{
		if (new Random().nextInt(10) == 1)
			showInterstitialAd();
		saveDiary();
		goToDiaryList();
	}

	/**
	 * The diary must be loaded before initViews, which reads diary.calendar and the other fields,
	 * and initViews must run before setupLayout, which resizes views bound there.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION, MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.STICKEEZ);
		adManager.init(this, "YOUR_VUNGLE_APP_ID");
		adManager.setEventListeners(adListener);

		setContentView(R.layout.activity_createedit_diary);
		activity = this;
		setAdUnitListener();
		AdView mAdView = (AdView) findViewById(R.id.adView);
		com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		mAdView.loadAd(adRequest);

		interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
		interstitialAd.setAdUnitId("YOUR_ADMOB_INTERSTITIAL_UNIT_ID");

		// A loaded ad is shown only while the loading dialog is up; otherwise another load is
		// requested.
		interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
			@Override
			public void onAdLoaded() {
				if (interstitialAd.isLoaded() && loadingDialog != null && loadingDialog.isShowing()) {
					interstitialAd.show();
				}
				else {
					loadAdRequest();
				}
			}
		});

		SoundManager.playBackground(this);
		// 0 when the extra is absent, which selects a new entry. imagePath is copied so a save
		// keeps the stored image unless another is picked.
		int id = getIntent().getIntExtra("ID", 0);
		if (id > 0) {
			DiaryDao dao = new DiaryDao(this);
			diary = dao.getDiary(id);
			imagePath = diary.imagePath;
		} else {
			diary = new Diary();
			diary.calendar = Calendar.getInstance();
		}
		initViews();
		setupLayout();

		// ads
		Random rand = new Random();
		// Out of 5: a draw of 1 shows the loading dialog, 2 tries an interstitial (then 1 in 6
		// more), and the other 3 fall through to a 1 in 25 promo dialog or, failing that, a 1 in
		// 100 stickee when one is ready.
		int random = rand.nextInt(5);
		if (random == 1) {
			showLoadingDialog();
		} else if (random == 2) {
			showInterstitialAd();
		}
		else {
			int promoRnd = rand.nextInt(25);
			if (promoRnd == 2)
			{
				InsidePromoDialog iDg = new InsidePromoDialog(CreateEditDiary.this);
				iDg.show();
			}
			else
			{
				int stickeeRnd = rand.nextInt(100);
				if (stickeeRnd == 2 && MobileCore.isStickeeReady()) {
					MobileCore.showStickee(this);
				}
			}
		}
	}

	/**
	 * Plays a Vungle ad when one is playable, else asks MobileCore for an interstitial; any
	 * exception from either is printed and dropped so the form keeps running.
	 */
	private void showInterstitialAd() {
		Random rand = new Random();
		if (rand.nextInt(6) == 1) {
			try {
				if (adManager.isAdPlayable())
					adManager.playAd();
				else
					MobileCore.showInterstitial(this, null);
			} catch (Exception ex) {
				System.out.print("MobileCore bug: " + ex.getMessage());
			}
		}
	}

	/**
	 * Whenever the STICKEEZ unit reports it is ready the stickee is shown; events from other units
	 * are ignored.
	 */
	private void setAdUnitListener() {
		MobileCore.setAdUnitEventListener(new AdUnitEventListener() {
			@Override
			public void onAdUnitEvent(MobileCore.AD_UNITS adUnit, EVENT_TYPE eventType) {
				switch(adUnit){
					case STICKEEZ:
						if(EVENT_TYPE.AD_UNIT_READY == eventType){
							MobileCore.showStickee(activity);
						}
						break;
				}
			}
		});
	}

	private void loadAdRequest() {
		com.google.android.gms.ads.AdRequest interstitialAdRequest = new com.google.android.gms.ads.AdRequest.Builder().build();
		interstitialAd.loadAd(interstitialAdRequest);
	}
	
	/**
	 * categoryPosition goes back to 0 together with the selection, so the spinner's callback for
	 * position 0 does not mark the fresh form as changed. Tag and location texts are left as they
	 * were.
	 */
	private void resetFormInput()
	{
		categoryPosition = 0;
		categorySpinner.setSelection(0);
		
		emotionButton.setTag("drawable/smile_1");
		emotionButton.setImageResource(getResources().getIdentifier("drawable/smile_1", null, getPackageName()));
		
		mainImage.setImageResource(R.drawable.main_image_in_list);
		imagePath = "";
		titleEditText.setText("");
		noteEditText.setText("");
		// The next diary starts at the time resetForm gave it; show that, not the last one picked.
		dateText.setText(new StringBuilder().append(diary.calendar.get(Calendar.MONTH) + 1).append("/").append(diary.calendar.get(Calendar.DAY_OF_MONTH))
				.append("/").append(diary.calendar.get(Calendar.YEAR)));
		timeText.setText(timeFormat.format(diary.calendar.getTime()));
	}

	/**
	 * Binds the views and fills them from diary; timeFormat must be set before the time text is
	 * formatted.
	 */
	public void initViews()
	{
		emotionButton = (ImageView) findViewById(R.id.imageButtonEmotion);
		emotionButton.setTag("drawable/smile_1");
		timeFormat = android.text.format.DateFormat.getTimeFormat(getApplicationContext());

		categorySpinner = (Spinner) findViewById(R.id.spinnerCategory);
		categoryLabel = (TextView) findViewById(R.id.txtDiaryCategory);
		categoryIcon = (ImageView) findViewById(R.id.imgEmulatorCategory);
		tagText = (TextView) findViewById(R.id.txtTag);
		locationText = (TextView) findViewById(R.id.txtLocation);
		categoryPanel = (LinearLayout) findViewById(R.id.pnlCategory);
		setupCategorySpinner();
		
		titleEditText = (EditText) findViewById(R.id.editTextNoteTitle);
		noteEditText = (EditText) findViewById(R.id.editTextNote);


		dateText = (TextView) findViewById(R.id.buttonNewDate);
		dateText.setText(new StringBuilder().append(diary.calendar.get(Calendar.MONTH) + 1).append("/").append(diary.calendar.get(Calendar.DAY_OF_MONTH))
				.append("/").append(diary.calendar.get(Calendar.YEAR)));
		dateText.setOnClickListener(dateClickListener);

		timeText = (TextView) findViewById(R.id.buttonNewTime);
		timeText.setText(timeFormat.format(diary.calendar.getTime()));
		timeText.setOnClickListener(timeClickListener);
		// A ";"-separated tag string becomes the shared list, so "a;b" gives [a, b]; null or empty
		// gives an empty list. onResume rebuilds the text from this list.
		tagText.setText(diary.tag);
		// set the selected tags for the list of tags
		if (diary.tag == null || "".equals(diary.tag))
			AppUtils.selectedTags = new ArrayList<String>();
		else {
			String[] parts = diary.tag.split(";");
			AppUtils.selectedTags = new ArrayList<String>(Arrays.asList(parts));
		}

		// cache the location for the list of locations
		locationText.setText(diary.location);
		// AppUtils.selectedLocation carries the location text between screens, and onResume copies
		// it back into locationText.
		AppUtils.selectedLocation = diary.location;

		// Only a stored entry fills title, note, category and emotion. When no category id
		// matches, the index stays 0 and the first category is selected.
		if (diary.id > 0)
		{
			titleEditText.setText(diary.title);
			noteEditText.setText(diary.content);

			int categorySpinnerIndex = 0;
			for (Category item : categories) {
				if (item.id == diary.categoryId) {
					categorySpinnerIndex = categories.indexOf(item);
					break;
				}

			}
			// Recording the loaded position keeps the spinner's first selection callback from
			// setting dirty.
			categoryPosition = categorySpinnerIndex;
			categorySpinner.setSelection(categorySpinnerIndex);

			emotionButton.setImageResource(getResources().getIdentifier(diary.smile, null, getPackageName()));
			emotionButton.setTag(diary.smile);
		}
		tagPanel = (LinearLayout) findViewById(R.id.parentTag);
		// The panel click alone sets dirty, even if the tag screen returns with nothing changed.
		tagPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call Activity Tag List
				dirty = true;
				Intent tagIntent = new Intent(CreateEditDiary.this, ListTagActivity.class);
				tagIntent.putExtra("CURRENT_TAG", tagText.getText().toString());
				startActivity(tagIntent);
			}
		});

		locationPanel = (LinearLayout) findViewById(R.id.parentLocation);
		locationPanel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Call Activity Location List
				dirty = true;
				Intent locationIntent = new Intent(CreateEditDiary.this, ListLocationActivity.class);
				locationIntent.putExtra("CURRENT_LOCATION", locationText.getText().toString());
				startActivity(locationIntent);
			}
		});
		
		// This binds mainImage, so it must run before the stored image is set below.
		setupImageChooser();
		try
		{
			// A large image can exhaust memory, so OutOfMemoryError is caught apart from other
			// failures and only reported.
			if (diary.imagePath != null && !"".equals(diary.imagePath)) {
				File file = new File(diary.imagePath);
				String path = Uri.fromFile(file).getPath();
				Bitmap bitmap = AppUtils.loadScaledBitmap(path, false);
				mainImage.setImageBitmap(bitmap);
			}
		}
		catch (OutOfMemoryError ex)
		{
			Toast.makeText(this, "Not enough memory to load image", Toast.LENGTH_LONG).show();
		}
		catch(Exception ex)
		{
			Toast.makeText(this, "Can not get image. Please contact us via email:support@app.example" + ex.getMessage(), Toast.LENGTH_LONG).show();
		}
	}
	
	/**
	 * Item 0 starts the camera with request code 1 and item 1 the content picker with request code
	 * 2; onActivityResult tells them apart by these codes.
	 */
	public void setupImageChooser()
	{
		String[] arrayCameraChoice = new String[]
		{
				"From Camera", "From SD Card"
		};
		
		ArrayAdapter<String> menuFile_adapter;
		final AlertDialog imageChooser;
		
		menuFile_adapter = new ArrayAdapter<String>(this, android.R.layout.select_dialog_item, arrayCameraChoice);
		AlertDialog.Builder builder = new AlertDialog.Builder(this);
		builder.setTitle("Select Image");
		
		DialogInterface.OnClickListener clickListener  = new DialogInterface.OnClickListener() {
			@Override
			public void onClick(DialogInterface dialog, int which)
			{
				try
				{
					if(which == 0)
					{
						Intent intent = new Intent ("android.media.action.IMAGE_CAPTURE");
						
						// The folder is created if missing, and the capture file is named "t_"
						// plus the current milliseconds plus ".jpg", so each shot gets its own
						// name. EXTRA_OUTPUT asks the camera to write there.
						File folder = new File(Environment.getExternalStorageDirectory() + "/loveDiary/");
						if(!folder.exists())
							folder.mkdir();
						
						cameraFile = new File(Environment.getExternalStorageDirectory() + "/loveDiary", "t_" + String.valueOf(System.currentTimeMillis()) + ".jpg");
						imageUri = Uri.fromFile(cameraFile);
		        		try
		        		{
		          			intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
		          			intent.putExtra("return-data", true);
		          			startActivityForResult(intent, 1);	
		        		}
		        		catch(Exception ex)
		        		{
		        			ex.printStackTrace();
		        			Toast.makeText(CreateEditDiary.this, "Can not get image. Please contact us via email:support@app.example" + ex.getMessage(), Toast.LENGTH_LONG).show();
		        		}
					}
					else
					{
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						startActivityForResult(Intent.createChooser(intent, "Complete action using"), 2);
					}
				}
				catch(Exception ex)
				{
					Toast.makeText(CreateEditDiary.this, "Can not get image. Please contact us via email:support@app.example" + ex.getMessage(), Toast.LENGTH_LONG).show();
				}
			}
		};
		builder.setAdapter( menuFile_adapter, clickListener);
		imageChooser = builder.create();
		
		iconButton = (Button) findViewById(R.id.btnIconImg);
		iconButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				imageChooser.show();
			}
		});
		
		mainImage = (ImageView) findViewById(R.id.imgDetailMain);
		mainImage.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v)
			{
				imageChooser.show();
			}
		});
	}
	/**
	 * Each category becomes a map whose "categorytext" value the adapter shows in text1, in the
	 * order of categories. Clicks on the label or the panel open the spinner.
	 */
	private void setupCategorySpinner()
	{
		String[] from = new String[] {"categorytext"};
		int[] to = new int[] {android.R.id.text1};

		DiaryDao dao = new DiaryDao(this);
		categories = dao.getCategories();
		List<Map<String, String>> maps = new ArrayList<Map<String, String>>();

		for(Category item : categories)
		{
			maps.add(categoryToMap(item));
		}

		SimpleAdapter chAdapter = new SimpleAdapter(this, maps, android.R.layout.simple_spinner_item, from, to);
		chAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		
		categorySpinner.setAdapter(chAdapter);
		
		categoryLabel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				categorySpinner.performClick();
			}
		});
		
		categoryPanel.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				categorySpinner.performClick();
			}
		});

		categorySpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
			@Override
			public void onItemSelected(final AdapterView<?> adapterView, final View view, final int i, final long l) {
				// The label shows the selected name; any position other than the one loaded counts
				// as a change.
				categoryLabel.setText(categories.get(categorySpinner.getSelectedItemPosition()).name);
				if (i != categoryPosition)
					dirty = true;
			}

			@Override
			public void onNothingSelected(final AdapterView<?> adapterView) {
			}
		});
	}

	/**
	 * The name is also stored under the id as a key; the adapter reads only "categorytext".
	 */
	private Map<String, String> categoryToMap(Category category)
	{
		Map<String, String> map = new HashMap<String, String>();
		map.put("categorytext", category.name);
		map.put(String.valueOf(category.id), category.name);
		return map;
	}

	/**
	 * The listed views go to AppUtils for logo and size adjustment. The note width is scaled by
	 * screen width over 600 and divided by density: a width of 500 on a screen width of 1200 with
	 * density 2 gives 500 × 1200 / 600 = 1000, then 500.
	 */
	private void setupLayout()
	{
		List<View> views = new ArrayList<View>();

		Button saveExitBtn = (Button) findViewById(R.id.buttonSaveExit);
		Button saveBtn = (Button) findViewById(R.id.buttonSave);
		views.add(saveExitBtn);
		views.add(saveBtn);
		views.add(iconButton);
		views.add(titleEditText);
		views.add(emotionButton);
		views.add(categoryPanel);
		views.add(categoryIcon);
		views.add(categorySpinner);
		views.add((LinearLayout) findViewById(R.id.pnlDetailDay));
		views.add((LinearLayout) findViewById(R.id.pnlDetailTime));
		views.add(mainImage);

		views.add(tagPanel);
		views.add((Spinner) findViewById(R.id.spinnerTag));
		views.add((ImageView) findViewById(R.id.imgEmulatorTag));

		views.add(locationPanel);
		views.add((Spinner) findViewById(R.id.spinnerLocation));
		views.add((ImageView) findViewById(R.id.imgEmulatorLocation));

		AppUtils.setupLogoGames(this, views);

		AppUtils.resizeViews(views, this);
		
		int l = (int) ((noteEditText.getLayoutParams().width * AppUtils.screenWidth / 600) / AppUtils.density);

		LinearLayout.LayoutParams nLayout = new LinearLayout.LayoutParams(l, LinearLayout.LayoutParams.WRAP_CONTENT);
		noteEditText.setLayoutParams(nLayout);
	}
	
	/**
	 * Id 0 gives a date picker and 1 a 24-hour time picker, both seeded from diary.calendar; any
	 * other id returns null.
	 */
	protected Dialog createPickerDialog(final int id) {
		Dialog dialog;
		switch (id) {
			case 0:
				dialog =  new DatePickerDialog(this, dateSetListener,
                        diary.calendar.get(Calendar.YEAR), diary.calendar.get(Calendar.MONTH),
                        diary.calendar.get(Calendar.DAY_OF_MONTH));
                break;
			case 1:
				dialog = new TimePickerDialog(this, timeSetListener,
                        diary.calendar.get(Calendar.HOUR_OF_DAY), diary.calendar.get(Calendar.MINUTE),
                        true);
                break;
			default:
                dialog = null;
		}
		return dialog;
	}
	
	/**
	 * Back with nothing changed goes straight to the list; otherwise Yes saves first and No leaves
	 * without saving.
	 */
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		if (keyCode == KeyEvent.KEYCODE_BACK)
		{
			if (!hasUnsavedChanges())
            {
                goToDiaryList();
                return true;
            }

			DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int which) {
					switch (which){
						case DialogInterface.BUTTON_POSITIVE:
							saveDiary();
							goToDiaryList();
							break;

						case DialogInterface.BUTTON_NEGATIVE:
							goToDiaryList();
							break;
					}
				}
			};

			unsavedDialogBuilder = new AlertDialog.Builder(this);
			unsavedDialogBuilder.setMessage("Do you want to save before return to homepage?")
					.setPositiveButton("Yes", dialogClickListener)
					.setNegativeButton("No", dialogClickListener)
					.show();
			// The dialog decides; Back must not also close the form behind it.
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Also runs right after onCreate. Tags are joined with ";" and no trailing separator: [a, b,
	 * c] gives "a;b;c" and an empty list gives "".
	 */
	@Override
	public void onResume()
	{
		super.onResume();
		adManager.onResume();
		SoundManager.playBackground(this);
		if (AppUtils.selectedTags != null)
		{
			tagText.setText("");
			StringBuilder tags = new StringBuilder();
			for (int i = 0; i < AppUtils.selectedTags.size() - 1; i++)
			{
				tags.append(AppUtils.selectedTags.get(i));
				tags.append(";");
			}
			if (AppUtils.selectedTags.size() > 0)
				tags.append(AppUtils.selectedTags.get(AppUtils.selectedTags.size() - 1));
			tagText.setText(tags.toString());
		}
		if (AppUtils.selectedLocation != null) {
			locationText.setText(AppUtils.selectedLocation);
		}
	}

	@Override
	public void onPause()
	{
		super.onPause();
		adManager.onPause();
		SoundManager.stopBackground();
	}
	
    /**
     * Only RESULT_OK is handled. Request code 2 resolves the content URI to a file path, falling
     * back to the URI's own path; any other code reads the camera file. The bitmap is loaded from
     * the picked path before updateImagePath rewrites imagePath.
     */
    @Override 
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    { 

        if(resultCode == RESULT_OK)
        {
			Bitmap bitmap = null;
        	try
        	{
	    		imagePath = "";
	            if(requestCode == 2)
	            {
					imageUri = data.getData();
					imagePath = AppUtils.getRealPathFromUri(imageUri, this);
					if (imagePath == null)
						imagePath = imageUri.getPath();
					if (imagePath != null) {
						bitmap = AppUtils.loadScaledBitmap(imagePath, true);
						updateImagePath();
					}
	            }
	            else
	            {
					if (imageUri == null)
	            		imageUri = Uri.fromFile(cameraFile);

					imagePath = imageUri.getPath();
					bitmap = AppUtils.loadScaledBitmap(imagePath, true);
	            	updateImagePath();
	            }

				mainImage.setImageBitmap(bitmap);
				Random rand = new Random();
				// A 1 in 8 draw shows the loading dialog; otherwise a 1 in 30 draw shows the
				// promo, about 7 chances in 240 overall.
				int random = rand.nextInt(8);
				if (random == 1)
					showLoadingDialog();
				else if (rand.nextInt(30) == 2) {
					InsidePromoDialog iDg = new InsidePromoDialog(CreateEditDiary.this);
					iDg.show();
				}
	        }
			catch (OutOfMemoryError ex)
			{
				Toast.makeText(this, "Not enough memory to load image", Toast.LENGTH_LONG).show();
			}
			catch (Exception ex)
			{
				Toast.makeText(this, "Can not get image. Please contact us via email:support@app.example" + ex.getMessage(), Toast.LENGTH_LONG).show();
			}
        }
    }

    /**
     * Keeps only the name after the last "/": "/x/y/photo.jpg" becomes the loveDiary folder path
     * with "my_img_photo.jpg". Only the path string changes here. On an exception imagePath and
     * dirty stay as they were.
     */
    private void updateImagePath() {
        try
        {
            int index = imagePath.lastIndexOf("/");
            String imagefileName = imagePath.substring(index + 1, imagePath.length());

            imagePath = Environment.getExternalStorageDirectory() + "/loveDiary/my_img_" + imagefileName;
            dirty = true;
        } catch (Exception e) {

        }
    }

    /**
     * For the title, a stored value must equal the typed text, and with none stored the field must
     * be empty; the note follows the same rule. A new entry with "Hi" typed as title has no stored
     * title and a non-empty field, so it counts as changed.
     */
    private Boolean hasUnsavedChanges()
	{
		return !(!dirty &&
				(titleEditText.getText().toString().equals(diary.title) || diary.title == null) &&
				(titleEditText.getText().toString().equals("") || diary.title != null) &&
				(noteEditText.getText().toString().equals(diary.content) || diary.content == null) &&
				(noteEditText.getText().toString().equals("") || diary.content != null));
	}

	/** Ends a loading run still going: its timer stops and its dialog closes. */
	private void endLoading()
	{
		if (loadingTimer != null)
			loadingTimer.cancel();
		if (loadingDialog != null)
			loadingDialog.dismiss();
	}

	@Override
	protected void onDestroy()
	{
		super.onDestroy();
		// Stops a running loading timer so it posts no more ticks, and closes its dialog with the
		// screen.
		endLoading();
	}
}
