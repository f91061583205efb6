/*
 * Lets the user pick tags for a diary from a stored tag list, add new tags, and return the chosen
 * tags through the shared AppUtils.selectedTags list. onCreate loads the tags saved under
 * "FILE_KEY_TAG" and merges in any tags passed in the "CURRENT_TAG" extra. It then wires list taps
 * to toggle membership in selectedTags, each tap rebuilding the adapter. The add button stores a
 * new unique tag, while OK and Back publish the selection and finish. Random rolls may open a
 * loading dialog whose one-second timer requests an interstitial, which the ad listener shows only
 * while that dialog is still up.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.InsidePromoDialog;
import com.nortaro.cache.SoundManager;
import com.nortaro.cache.StringListStore;
import com.nortaro.cache.TagListAdapter;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.ironsource.mobilcore.MobileCore;
import com.ironsource.mobilcore.MobileCore.AD_UNITS;
import com.ironsource.mobilcore.MobileCore.LOG_TYPE;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * List all created tag to assign diary to tag.
 *
 */
public class ListTagActivity extends Activity {

	/**
	 * Tag names in display order, loaded from and saved back to StringListStore under
	 * "FILE_KEY_TAG"; list positions index straight into it.
	 */
	private ArrayList<String> tags;
	/**
	 * Tag string from the intent, later overwritten by the last added tag; Back uses it when
	 * nothing is checked.
	 */
	private String currentTag = "";
	private TextView newTagText;
	private Button okButton;
	private List<View> views;
	private Button addButton;
	private ListView listView;
	/**
	 * Checked tag names, shared by reference with the list adapter and with AppUtils.selectedTags.
	 */
	private List<String> selectedTags = new ArrayList<String>();
	private InterstitialAd interstitialAd;
	private Dialog loadingDialog;
	private Timer timer = null;
	/**
	 * Ticks counted by the running loading dialog; reset to 0 at start and after the fourth tick.
	 */
	private int counter = 0;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// MobileCore is set up with its interstitial and stickeez units before showInterstitial
		// can call it.
		MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH",
				LOG_TYPE.PRODUCTION, AD_UNITS.INTERSTITIAL,
				AD_UNITS.STICKEEZ);
		setContentView(R.layout.activity_list_taglocation);
		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		SoundManager.playBackground(this);
		// Create the interstitial.
		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");

		// Begin loading your interstitial.
		interstitialAd.setAdListener(new AdListener() {
			// A loaded ad is shown only while the loading dialog is on screen; in every other case
			// a fresh request goes out at once.
			@Override
			public void onAdLoaded() {
				if (interstitialAd.isLoaded()) {
					if (loadingDialog != null && loadingDialog.isShowing()) {
						interstitialAd.show();
					} else {
						loadAd();
					}
				} else {
					loadAd();
				}
			}
		});
		// Roll of 8: 1 opens the loading dialog, 2 tries a MobileCore interstitial, and otherwise
		// a 1-in-28 roll shows the promo dialog.
		Random random = new Random();
		int randomvalue = random.nextInt(8);
		if (randomvalue == 1) {
			showLoadingDialog();
		} else {
			if (randomvalue == 2) {
				showInterstitial();
			} else {
				int value = random.nextInt(28);
				if (value == 2) {
					new InsidePromoDialog(this).show();
				}
			}
		}
		tags = StringListStore.loadStringList(this, "FILE_KEY_TAG");
		// Any value other than the empty string is split on ';', so "work;home" gives the
		// preselected list ["work", "home"].
		currentTag = this.getIntent()
				.getStringExtra("CURRENT_TAG");
		if (!"".equals(currentTag)) {
			String[] parts = currentTag.split(";");
			selectedTags = new ArrayList<String>(Arrays.asList(parts));
			// This shares the list itself, so later toggles are also seen through AppUtils.selectedTags.
			AppUtils.selectedTags = selectedTags;
			// Preselected tags missing from the stored list are appended to its end and saved, so
			// they appear and can be toggled.
			for (String string : selectedTags) {
				int index = tags.indexOf(string);
				if (index < 0) {
					tags.add(string);
				}
			}
			StringListStore.saveStringList(tags, this, "FILE_KEY_TAG");
		}

		listView = (ListView) findViewById(R.id.lstTruyenNgan);
		listView.setCacheColorHint(Color.TRANSPARENT);
		listView.setDivider(null);
		listView.setDividerHeight(0);
		listView.setOnItemClickListener(new OnItemClickListener() {

			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {

				// Items are built in the same order as tags, so the tapped position is the tag's
				// index.
				String selectedItem = tags.get(position);
				int index = selectedTags.indexOf(selectedItem);
				if (index >= 0) {
					selectedTags.remove(index);
				} else {
					selectedTags.add(selectedItem);
				}
				// A new adapter is built so the check state redraws from the updated selectedTags.
				refreshTagList();
			}
		});

		refreshTagList();
		newTagText = (TextView) findViewById(R.id.txtNewTag);

		addButton = (Button) findViewById(R.id.btnAddTag);
		addButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				String newTag = newTagText.getText().toString();
				// The duplicate check is an exact, case-sensitive equals, so "Work" and "work"
				// both go in.
				if (!"".equals(newTag)) {
					for (String tag : tags) {
						if (tag.equals(newTag)) {
							Toast.makeText(ListTagActivity.this,
									"Info: existing Tag", Toast.LENGTH_SHORT)
									.show();
							return;
						}
					}

					// A new tag goes in at index 0 so it shows at the top; it is not checked
					// automatically.
					tags.add(0, newTag);
					currentTag = newTag;
					refreshTagList();
					newTagText.setText("");
					StringListStore.saveStringList(tags, ListTagActivity.this,
							"FILE_KEY_TAG");
					Random random = new Random();
		 			// Roll of 6 after adding: 1 opens the loading dialog, 2 tries an interstitial,
		 			// and otherwise a 1-in-28 roll shows the promo.
		 			int randomValue = random.nextInt(6);
					if (randomValue == 1) {
						showLoadingDialog();
					} else {
						if (randomValue == 2) {
							showInterstitial();
						} else {
							int value = random.nextInt(28);
							if (value == 2) {
								new InsidePromoDialog(ListTagActivity.this)
										.show();
							}
						}
					}
				} else {
					Toast.makeText(ListTagActivity.this,
							"Error: can not insert empty Tag!",
							Toast.LENGTH_LONG).show();
				}
			}
		});

		okButton = (Button) findViewById(R.id.btnOkTag);
		okButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Random random = new Random();
				// 1 in 10 here times showInterstitial's own 1 in 6 gives a 1-in-60 chance; the
				// activity finishes either way.
				int value = random.nextInt(10);
				if (value == 1) {
					showInterstitial();
				}
				AppUtils.selectedTags = selectedTags;
				finish();
			}
		});

		// The same views are handed to both AppUtils helpers.
		views = new ArrayList<View>();
		views.add(addButton);
		views.add(okButton);
		views.add(newTagText);
		LinearLayout pnl = (LinearLayout) findViewById(R.id.pnlTag);
		views.add(pnl);
		AppUtils.setupLogoGames(this, views);
		// set size on views
		AppUtils.resizeViews(views, this);
	}

	/**
	 * Opens a full-screen loading dialog and starts a timer that fires at once and then every 1000
	 * ms. Ticks 1 to 4 land near 0, 1, 2 and 3 seconds: tick 2 requests the interstitial, and tick
	 * 4 stops the timer and closes the dialog.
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
	 * TimerTask runs on a background thread, so the tick is posted to the UI thread, where counter
	 * and the dialog are touched.
	 */
	private void runTick() {
		runOnUiThread(tickRunnable);
	}

	/**
	 * Shared tick logic; each loading run needs counter to start at 0 for the ticks 2 and 4 to
	 * hit.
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
	 * Only a 1-in-6 roll reaches MobileCore; any exception it throws is caught and printed to
	 * standard output.
	 */
	private void showInterstitial() {
		Random random = new Random();
		int randomValue = random.nextInt(6);
		if (randomValue == 1) {

			try {
				MobileCore.showInterstitial(ListTagActivity.this, null);
			} catch (Exception exc) {
				System.out.print("MobileCore bug: " + exc.getMessage());
			}
		}
	}

	/**
	 * Each call sends a new request; the result arrives in the onAdLoaded listener set in
	 * onCreate.
	 */
	private void loadAd() {
		AdRequest adRequest = new AdRequest.Builder().build();
		interstitialAd.loadAd(adRequest);
	}

	/**
	 * Each tag is wrapped in a map under "itemContent". The adapter also gets selectedTags to mark
	 * checked rows and replaces the previous adapter.
	 */
	public void refreshTagList() {

		List<HashMap<String, String>> items = new ArrayList<HashMap<String, String>>();

		for (int i = 0; i < tags.size(); i++) {
			HashMap<String, String> it = new HashMap<String, String>();
			it.put("itemContent", tags.get(i));
			items.add(it);
		}

		TagListAdapter adapter = new TagListAdapter(this, items, selectedTags);
		listView.setAdapter(adapter);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Back returns the selection through AppUtils.selectedTags, falling back to currentTag when
		// nothing is checked.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			// automatically select current tag if nothing check before back
			if ((selectedTags == null || selectedTags.size() == 0)
					&& currentTag != null && !"".equals(currentTag)) {
				selectedTags.add(currentTag);
			}

			AppUtils.selectedTags = selectedTags;
			finish();
			return true;
		}

		// Keys other than Back keep their default handling.
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Background sound restarts on each resume and stops in onPause.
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
		// Stops the loading timer so no tick reaches this activity after it is destroyed.
		endLoading();
	}
}
