/*
 * Loads the saved location names, marks at most one of them as selected, and lets the user add
 * names. Each addition is saved back right away as a whole list. The CURRENT_LOCATION extra seeds
 * both currentLocation and the starting selection. Clicks and additions redraw the list through
 * refreshList, which gives selectedLocations itself to a new TagListAdapter. The OK button and the
 * back key both write AppUtils.selectedLocation before finishing, but only back falls back to
 * currentLocation when nothing is selected. The same random loading-dialog, interstitial and promo
 * flow as the category screen runs on create and after each addition.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.AdapterView;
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
import com.google.android.gms.ads.AdView;
import com.ironsource.mobilcore.MobileCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

/**
 * Screen for picking one location from a list kept by StringListStore, or adding a new one. The
 * chosen name is written to AppUtils.selectedLocation when the screen closes.
 */
public class ListLocationActivity extends Activity {

	private TextView txtNewTag;
	private Button btnAddTag;
	private Button btnOkTag;
    /**
     * Set from the intent extra and overwritten with each newly added name. The back key uses it
     * when nothing is selected.
     */
    private String currentLocation = "";

	private ListView lstLocation;
	/**
	 * At most one name, because a click clears it before adding, and seeding adds a single name.
	 */
	private List<String> selectedLocations = new ArrayList<String>();
	/**
	 * Changed in place by additions, then saved whole under FILE_KEY_LOCATION.
	 */
	private ArrayList<String> locations;

	private List<View> locationViews;

    /**
     * Requested by loadAd and shown by its listener only while loadingDialog is on screen.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    private Dialog loadingDialog;


	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

        //Mobile-core init
        MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION,
                MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.STICKEEZ);

		setContentView(R.layout.activity_list_taglocation);

        AdView mAdView = (AdView) findViewById(R.id.adView);
        final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        //Play background sound
        SoundManager.playBackground(this);

        // Create the interstitial
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // When a load completes after the loading dialog has closed, or when no dialog exists,
        // nothing is shown and another load is requested.
        interstitialAd.setAdListener(new com.google.android.gms.ads.AdListener() {
            @Override
            public void onAdLoaded() {
                if (interstitialAd.isLoaded() && loadingDialog != null && loadingDialog.isShowing()) {
                    interstitialAd.show();
                } else {
                    loadAd();
                }
            }
        });
        // A 1 out of nextInt(8) (one in eight) shows the loading dialog. A 2 goes to
        // showInterstitial, which shows an ad only on its own 1 in 6, so 1/48 overall. Otherwise
        // the promo shows when nextInt(28) is 2, so 6/8 × 1/28 = 3/112.
        Random rand = new Random();
        int valueRand = rand.nextInt(8);
        if (valueRand == 1) {
            showLoadingDialog();
        } else if (valueRand == 2) {
            showInterstitial();
        } else {
            int randomNum = rand.nextInt(28);
            if (randomNum == 2) {
                InsidePromoDialog dialogInside = new InsidePromoDialog(this);
                dialogInside.show();
            }
        }

        //Thiet lap vi tri locate hien tai
        Intent intent = getIntent();
        currentLocation = intent.getStringExtra("CURRENT_LOCATION");
        // A non-empty CURRENT_LOCATION extra starts out as the selected item and is written to
        // AppUtils.selectedLocation right away.
        if (!"".equals(currentLocation)) {
            selectedLocations = new ArrayList<String>();
            selectedLocations.add(currentLocation);
            AppUtils.selectedLocation = currentLocation;
        }

		// Loaded before the list listener and the first refreshList, both of which read locations.
		locations = StringListStore.loadStringList(this, "FILE_KEY_LOCATION");

		lstLocation = (ListView) findViewById(R.id.lstTruyenNgan);
		lstLocation.setCacheColorHint(Color.TRANSPARENT);
		lstLocation.setDivider(null);
		lstLocation.setDividerHeight(0);

		// Clicking the selected row clears the selection, and clicking any other row makes it the
		// only selection.
		lstLocation.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			public void onItemClick(AdapterView<?> arg, View item, int index,
					long id) {
				//Luu tag khi phat sinh event check
				boolean exist = selectedLocations.indexOf(locations.get(index)) >= 0;
				selectedLocations.clear();
				if (!exist) selectedLocations.add(locations.get(index));
				refreshList();
			}
		});

		refreshList();

        //Them tag
		txtNewTag = (TextView) findViewById(R.id.txtNewTag);
		btnAddTag = (Button) findViewById(R.id.btnAddTag);
		btnAddTag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				String newLocation = txtNewTag.getText().toString();
				if (!"".equals(newLocation)) {
					boolean exist = false;
					// The duplicate check is an exact, case-sensitive String.equals.
					for (String d : locations) {
						if (d.equals(newLocation)) {
							exist = true;
							break;
						}
					}
					if (!exist) {
						// A new name goes to the front and becomes currentLocation but is not
						// selected. Pressing back without selecting anything still returns it.
						locations.add(0, newLocation);
                        currentLocation = newLocation;
                        refreshList();
						txtNewTag.setText("");
						// Save locations
						StringListStore.saveStringList(locations, ListLocationActivity.this, "FILE_KEY_LOCATION");
                        Random rand = new Random();
                        // Unlike the other rolls, this one uses nextInt(6). A 1 (one in six) shows
                        // the loading dialog, a 2 leads to an ad one time in 36, and the other
                        // four values show the promo one time in 28.
                        int valueRand = rand.nextInt(6);
                        if (valueRand == 1) {
                            showLoadingDialog();
                        } else if (valueRand == 2) {
                            showInterstitial();
                        } else {
                            int randomNum = rand.nextInt(28);
                            if (randomNum == 2) {
                                InsidePromoDialog dialogInside = new InsidePromoDialog(ListLocationActivity.this);
                                dialogInside.show();
                            }
                        }
					} else {
						Toast.makeText(ListLocationActivity.this, "Info: existing Location", Toast.LENGTH_SHORT).show();
					}
				} else {
					Toast.makeText(ListLocationActivity.this, "Error: can not insert empty Location!", Toast.LENGTH_LONG).show();
				}
			}
		});

		btnOkTag = (Button) findViewById(R.id.btnOkTag);
		btnOkTag.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// OK writes only the selection. With nothing selected, it clears
				// AppUtils.selectedLocation.
				if (selectedLocations != null && selectedLocations.size() > 0) {
					AppUtils.selectedLocation = selectedLocations.get(0);
				} else {
					AppUtils.selectedLocation = "";
				}
				ListLocationActivity.this.finish();
			}
		});

		//Title location
		TextView txtTitle = (TextView)findViewById(R.id.txtTitle);
		// The shared taglocation layout gets its title set here.
		txtTitle.setText("Location: ");

		//Auto layout
		locationViews = new ArrayList<View>();
		locationViews.add(btnAddTag);
		locationViews.add(txtNewTag);
		locationViews.add(btnOkTag);

		//Auto layout list tag
		LinearLayout layout = (LinearLayout) findViewById(R.id.pnlTag);
		locationViews.add(layout);

		//Logo layout
		AppUtils.setupLogoGames(this, locationViews);

		//Change layout
		AppUtils.resizeViews(locationViews, this);
	}

    /**
     * Shows a full-screen loading dialog for about three seconds and requests a Google
     * interstitial partway through.
     */
    private void showLoadingDialog() {
        // A run still going would tick on beside this one; it ends first.
        endLoading();
        loadingTicks = 0;
        // custom dialog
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
    private int loadingTicks = 0;

    private void onLoadingTick() {
        runOnUiThread(loadingTickTask);
    }

    /**
     * Ticks arrive at about 0, 1, 2 and 3 seconds. Tick 2 requests the ad, and tick 4 stops the
     * timer, resets the count and closes the dialog.
     */
    private Runnable loadingTickTask = new Runnable() {
        @Override
        public void run() {
            loadingTicks++;

            if (loadingTicks == 2) {
                loadAd();
            }
            if (loadingTicks == 4) {
                if (loadingTimer != null) loadingTimer.cancel();
                loadingTimer = null;
                loadingTicks = 0;
                loadingDialog.dismiss();
            }
        }
    };

    /**
     * Shows a MobileCore interstitial on a 1 in 6 roll, catching and printing any exception from
     * the call.
     */
    private void showInterstitial() {
        Random rand = new Random();
        int valueRand = rand.nextInt(6);
        if (valueRand == 1) {
            try {
                MobileCore.showInterstitial(ListLocationActivity.this, null);
            } catch (Exception e) {
                System.out.print("MobileCore bug: " + e.getMessage());
            }
        }
    }

    private void loadAd() {
        // load new ad
        final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

	/**
	 * Wraps each location in a one-entry map under "itemContent" and sets a new adapter, so the
	 * selection marks redraw.
	 */
	public void refreshList() {
		List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
		for (int i = 0; i < locations.size(); i++) {
			HashMap<String, String> item = new HashMap<String, String>();
			item.put("itemContent", locations.get(i));
			list.add(item);
		}

		TagListAdapter adapter = new TagListAdapter(this, list, selectedLocations);
		lstLocation.setAdapter(adapter);
	}

	/**
	 * Back picks the returned value in order: the selection, then a non-empty currentLocation,
	 * then the empty string. If "Park" came in as CURRENT_LOCATION and the user deselects it, back
	 * still returns "Park", whereas OK would return "".
	 */
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			if (selectedLocations != null && selectedLocations.size() > 0) {
				AppUtils.selectedLocation = selectedLocations.get(0);
			} else if (currentLocation != null && !"".equals(currentLocation)){
				AppUtils.selectedLocation = currentLocation;
			} else {
				AppUtils.selectedLocation = "";
			}
			ListLocationActivity.this.finish();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Background sound restarts on return, matching the stop in onPause.
	 */
	public void onResume() {
		super.onResume();
		SoundManager.playBackground(this);
	}

	public void onPause() {
		super.onPause();
		SoundManager.stopBackground();
	}

    /** Ends a loading run still going: its timer stops and its dialog closes. */
    private void endLoading() {
        if (loadingTimer != null)
            loadingTimer.cancel();
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Ending the loading run stops the timer, so no tick reaches the dialog of a destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        endLoading();
    }
}
