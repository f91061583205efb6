/*
 * Lists the diary categories kept by DiaryDao and lets the user select one, add a new one, rename
 * the selected one or delete it. onCreate wires the list and the three buttons. Every change goes
 * to the DAO first and then calls loadCategories, which rereads categoryItems, rebuilds the name
 * list categories, and hands the names together with selectedCategories to a new TagListAdapter.
 * Edit and delete find their Category by looking up the selected name's position in categories and
 * reading categoryItems at that same position. onCreate and each successful change roll the same
 * random chance for a timed loading dialog that requests a Google interstitial, a MobileCore
 * interstitial, or an InsidePromoDialog; endLoading stops a loading run.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.Color;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DiaryDao;
import com.nortaro.cache.InsidePromoDialog;
import com.nortaro.cache.SoundManager;
import com.nortaro.cache.TagListAdapter;
import com.google.android.gms.ads.AdView;
import com.ironsource.mobilcore.MobileCore;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class ListCategoryActivity extends Activity {

    /**
     * Requested by loadAd. Its listener shows it only while loadingDialog is on screen.
     */
    private com.google.android.gms.ads.InterstitialAd interstitialAd;
    /**
     * Null until the first showLoadingDialog call, and replaced by a new Dialog on each run.
     */
    private Dialog loadingDialog;

    private TextView txtNewCategory;
    private Button btnAddCategory, btnEditCategory, btnDeleteCategory;
    private ListView lstCategory;
    /**
     * Holds at most one name, because a click clears it before adding, and retainAll only removes
     * names. The same list object is given to every TagListAdapter, so the adapter sees the
     * current selection.
     */
    private List<String> selectedCategories = new ArrayList<String>();
    /**
     * Category rows in the order getCategories returns them. categories is read by position
     * against this list, so the two have to line up index for index.
     */
    private List<Category> categoryItems;
    /**
     * Names derived from categoryItems by AppUtils.getCategoryNames. They are used for the
     * duplicate check, for click lookups and for the adapter rows.
     */
    private ArrayList<String> categories;
    /**
     * Rebuilt on every delete click, so no state carries over between confirmations.
     */
    private AlertDialog.Builder deleteDialogBuilder;

    /**
     * Views passed to AppUtils.resizeViews by setupLayout.
     */
    private List<View> categoryViews;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        //Mobile-core init
        MobileCore.init(this, "YOUR_MOBILECORE_DEV_HASH", MobileCore.LOG_TYPE.PRODUCTION,
                MobileCore.AD_UNITS.INTERSTITIAL, MobileCore.AD_UNITS.STICKEEZ);

        setContentView(R.layout.activity_list_category);

        // Load banner
        AdView mAdView = (AdView) findViewById(R.id.adView);
        final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        mAdView.loadAd(adRequest);

        //Play background sound
        SoundManager.playBackground(this);

        // Create the interstitial
        interstitialAd = new com.google.android.gms.ads.InterstitialAd(this);
        interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
        // When a load finishes after the loading dialog has closed, or when no dialog exists,
        // nothing is shown and a fresh load is requested instead.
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
        // nextInt(8) gives 0 to 7. A 1 (one in eight) starts the loading dialog. A 2 goes to
        // showInterstitial, which shows an ad only on its own 1 in 6, so 1/48 overall. The other
        // six values show the promo only when nextInt(30) is 2, so 6/8 × 1/30 = 1/40.
        Random rand = new Random();
        int valueRand = rand.nextInt(8);
        if (valueRand == 1) {
            showLoadingDialog();
        } else if (valueRand == 2) {
            showInterstitial();
        } else {
            int randomNum = rand.nextInt(30);
            if (randomNum == 2) {
                InsidePromoDialog dialogInside = new InsidePromoDialog(this);
                dialogInside.show();
            }
        }

        // The layout id is shared with other list screens and is used here as the category list.
        lstCategory = (ListView) findViewById(R.id.lstTruyenNgan);
        // A transparent cache color hint keeps the list see-through while it scrolls, so the
        // layout background shows through. Dividers are turned off.
        lstCategory.setCacheColorHint(Color.TRANSPARENT);
        lstCategory.setDivider(null);
        lstCategory.setDividerHeight(0);

        // Clicking the selected row clears the selection. Clicking any other row makes it the only
        // selection. With "Work" selected, clicking "Work" leaves nothing selected, and clicking
        // "Home" leaves just "Home".
        lstCategory.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // Toggle selection of a category
            public void onItemClick(AdapterView<?> arg, View item, int index,
                                    long id) {
                //Luu category khi phat sinh event check
                boolean exist = selectedCategories.indexOf(categories.get(index)) >= 0;
                selectedCategories.clear();
                if (!exist) selectedCategories.add(categories.get(index));
                loadCategories();
            }
        });

        // Runs before the add, edit and delete listeners exist, so categories is filled before any
        // click handler reads it.
        loadCategories();

        //Them category
        txtNewCategory = (TextView) findViewById(R.id.txtNewCategory);
        btnAddCategory = (Button) findViewById(R.id.btnAddCategory);
        // Adds the typed name as a new category, unless the text is empty or matches a name
        // already listed.
        btnAddCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                String newCategory = txtNewCategory.getText().toString();
                // Only the exact empty string is refused, so a name of spaces is accepted.
                if (!"".equals(newCategory)) {
                    boolean exist = false;
                    // Uses String.equals, so the match is case-sensitive. "Home" and "home" count
                    // as different names.
                    for (String category : categories) {
                        if (category.equals(newCategory)) {
                            exist = true;
                            break;
                        }
                    }
                    if (!exist) {
                        // This front insert lasts only until loadCategories runs below and
                        // replaces categories with the order from getCategories.
                        categories.add(0, newCategory);
                        txtNewCategory.setText("");
                        DiaryDao dao = new DiaryDao(ListCategoryActivity.this);
                        // The new id is one past the current maximum. With existing ids 1, 2 and
                        // 5, getMaxCategoryId returns 5 and the new category gets 6.
                        int newId = dao.getMaxCategoryId();
                        Category category = new Category();
                        category.id = newId + 1;
                        category.name = newCategory;
                        dao.insertCategory(category);
                        //Thong bao
                        Toast.makeText(ListCategoryActivity.this, "Save new Love Category successfully", Toast.LENGTH_LONG).show();
                        loadCategories();
                        // Same roll as in onCreate, except the promo chance is nextInt(28).
                        Random rand = new Random();
                        int valueRand = rand.nextInt(8);
                        if (valueRand == 1) {
                            showLoadingDialog();
                        } else if (valueRand == 2) {
                            showInterstitial();
                        } else {
                            int randomNum = rand.nextInt(28);
                            if (randomNum == 2) {
                                InsidePromoDialog dialogInside = new InsidePromoDialog(ListCategoryActivity.this);
                                dialogInside.show();
                            }
                        }
                    } else {
                        Toast.makeText(ListCategoryActivity.this, "Existing Love Category. Please choose different name.", Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(ListCategoryActivity.this, "Error: can not insert empty Love Category!", Toast.LENGTH_LONG).show();
                }
            }
        });

        // Chinh sua category
        btnEditCategory = (Button) findViewById(R.id.btnEditCategory);
        btnEditCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                showEditDialog();
            }
        });

        // Xoa category
        btnDeleteCategory = (Button) findViewById(R.id.btnDeleteCategory);
        // Delete acts on the single selected name. It asks for confirmation, then refuses if any
        // diary still uses that category.
        btnDeleteCategory.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                if (selectedCategories.size() == 0) {
                    Toast.makeText(ListCategoryActivity.this, "Please choose category to delete", Toast.LENGTH_LONG).show();
                } else {
                    //Xac nhan xoa neu category khong dc su dung trong diary se xoa
                    DialogInterface.OnClickListener dialogClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE://Yes - delete selected category
                                    DiaryDao dao = new DiaryDao(ListCategoryActivity.this);

                                    // The selected name's index in categories picks its Category.
                                    // For example, selecting the third name reads
                                    // categoryItems.get(2).
                                    Category category = categoryItems.get(categories.indexOf(selectedCategories.get(0)));
                                    // The category is disabled only when no diary refers to its
                                    // id. Otherwise a toast explains why nothing changed.
                                    if (dao.hasDiaryInCategory(category.id)) {
                                        Toast.makeText(ListCategoryActivity.this, "Can not delete category because it's used in diaries.", Toast.LENGTH_LONG).show();
                                    } else {
                                        dao.disableCategory(category);
                                        Toast.makeText(ListCategoryActivity.this, "Delete category successfully!", Toast.LENGTH_LONG).show();
                                        // Reloading also drops the removed name from
                                        // selectedCategories through retainAll, so a second delete
                                        // click asks for a new selection.
                                        loadCategories();
                                        Random rand = new Random();
                                        int valueRand = rand.nextInt(8);
                                        if (valueRand == 1) {
                                            showLoadingDialog();
                                        } else if (valueRand == 2) {
                                            showInterstitial();
                                        } else {
                                            int randomNum = rand.nextInt(30);
                                            if (randomNum == 2) {
                                                InsidePromoDialog dialogInside = new InsidePromoDialog(ListCategoryActivity.this);
                                                dialogInside.show();
                                            }
                                        }
                                    }

                                    break;
                                case DialogInterface.BUTTON_NEGATIVE://No
                                    dialog.cancel();
                                    break;
                            }
                        }
                    };

                    // The Yes and No buttons share one listener, which branches on the button
                    // constant it receives.
                    deleteDialogBuilder = new AlertDialog.Builder(ListCategoryActivity.this);
                    deleteDialogBuilder.setMessage("Do you want to delete selected category?")
                            .setPositiveButton("Yes", dialogClickListener)
                            .setNegativeButton("No", dialogClickListener)
                            .show();
                }
            }
        });

        // AutoLayout
        setupLayout();
    }

    /**
     * Shows a full-screen loading dialog for about three seconds. During that time it asks for a
     * Google interstitial, and the interstitial's listener shows the ad if it arrives while the
     * dialog is still up.
     */
    private void showLoadingDialog() {
        // A run still going would tick on beside this one; it ends first.
        endLoading();
        loadingTicks = 0;
        // custom dialog
        loadingDialog = new Dialog(this, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        loadingDialog.setContentView(R.layout.dialog_loading);
        loadingDialog.show();

        // The first tick fires at once and then one fires every 1000 ms. This happens on the
        // Timer's own thread, so each tick is handed to the UI thread.
        loadingTimer = new Timer();
        loadingTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                onLoadingTick();
            }
        }, 0, 1000);
    }

    /**
     * loadingTimer is null when no run is active, and loadingTicks counts the ticks of the current
     * run.
     */
    private Timer loadingTimer = null;
    private int loadingTicks = 0;

    /**
     * Posting to the UI thread keeps loadingTicks and the dialog touched from one thread only.
     */
    private void onLoadingTick() {
        runOnUiThread(loadingTickTask);
    }

    /**
     * Ticks arrive at about 0, 1, 2 and 3 seconds. Tick 2 (about 1 s in) requests the ad. Tick 4
     * (about 3 s in) stops the timer, resets the count and closes the dialog, which leaves the ad
     * listener about two seconds to show a loaded ad.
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
     * Shows a MobileCore interstitial on a 1 in 6 roll. Any exception from the call is caught and
     * printed, so the screen carries on.
     */
    private void showInterstitial() {
        Random rand = new Random();
        int valueRand = rand.nextInt(6);
        if (valueRand == 1) {
            try {
                MobileCore.showInterstitial(ListCategoryActivity.this, null);
            } catch (Exception e) {
                System.out.print("MobileCore bug: " + e.getMessage());
            }
        }
    }

    /**
     * Each call builds a fresh request. Both the loading tick and the ad listener call it.
     */
    private void loadAd() {
        // load new ad
        final com.google.android.gms.ads.AdRequest adRequest = new com.google.android.gms.ads.AdRequest.Builder()
                .build();
        interstitialAd.loadAd(adRequest);
    }

    //Setup layout dai dien
    public void setupLayout() {
        // Collects the buttons, the text field and the category panel, and passes them together to
        // AppUtils.resizeViews.
        categoryViews = new ArrayList<View>();
        categoryViews.add(btnAddCategory);
        categoryViews.add(btnEditCategory);
        categoryViews.add(btnDeleteCategory);
        categoryViews.add(txtNewCategory);

        LinearLayout logolayout = (LinearLayout) findViewById(R.id.pnlCategory);
        categoryViews.add(logolayout);

        //Change layout
        AppUtils.resizeViews(categoryViews, this);
    }

    /**
     * Rebuilds everything the list shows from the DAO. It is called after every change, so the
     * screen never relies on in-memory edits.
     */
    public void loadCategories() {
        DiaryDao dao = new DiaryDao(this);
        categoryItems = dao.getCategories();
        categories = AppUtils.getCategoryNames(categoryItems);
        // A deleted or renamed category is no longer selected.
        selectedCategories.retainAll(categories);
        // Each row is a one-entry map under the key "itemContent", which TagListAdapter reads to
        // show the name.
        List<HashMap<String, String>> list = new ArrayList<HashMap<String, String>>();
        for (int i = 0; i < categories.size(); i++) {
            HashMap<String, String> item = new HashMap<String, String>();
            item.put("itemContent", categories.get(i));
            list.add(item);
        }
        //Set adapter hien thi
        TagListAdapter adapter = new TagListAdapter(this, list, selectedCategories);
        lstCategory.setAdapter(adapter);
    }

    // Back button
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back closes the screen directly and consumes the key. Other keys go to the default
        // handling.
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            ListCategoryActivity.this.finish();
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    /**
     * Background sound restarts each time the screen returns to the front, matching the stop in
     * onPause.
     */
    public void onResume() {
        super.onResume();
        SoundManager.playBackground(this);
    }

    public void onPause() {
        super.onPause();
        SoundManager.stopBackground();
    }

    /**
     * Opens a dialog to rename the selected category. With nothing selected, it only shows a
     * toast.
     */
    private void showEditDialog() {
        if (selectedCategories != null && selectedCategories.size() > 0) {
            final Dialog dialogEdit = new Dialog(this, R.style.FullHeightDialog);
            dialogEdit.setContentView(R.layout.dialog_edit_category);
            final EditText editText = (EditText) dialogEdit.findViewById(R.id.txtCategory);
            Button btnOk = (Button) dialogEdit.findViewById(R.id.btnOk);
            LinearLayout containerLayout = (LinearLayout) dialogEdit.findViewById(R.id.containerCategory);

            //Auto layout
            final List<View> views = new ArrayList<View>();
            views.add(editText);
            views.add(btnOk);

            // Prefills the field with the current name, so OK without typing saves the name
            // unchanged.
            editText.setText(selectedCategories.get(0));

            dialogEdit.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    dialog.dismiss();
                }
            });

            btnOk.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // An empty field is refused and the dialog stays open for another try.
                    if (editText.getText() == null || editText.getText().toString().equals("")) {
                        Toast.makeText(ListCategoryActivity.this, "Please input non empty category", Toast.LENGTH_LONG).show();
                    } else {
                        // The Category object from categoryItems is changed in place and then
                        // written through updateCategory. loadCategories then replaces both lists
                        // from the DAO.
                        Category category = categoryItems.get(categories.indexOf(selectedCategories.get(0)));
                        category.name = editText.getText().toString();
                        new DiaryDao(ListCategoryActivity.this).updateCategory(category);
                        // After a rename, the old name no longer appears in categories, so
                        // retainAll clears the selection.
                        loadCategories();
                        Toast.makeText(ListCategoryActivity.this, "Update category successfully!", Toast.LENGTH_LONG).show();
                        dialogEdit.dismiss();
                        Random rand = new Random();
                        int valueRand = rand.nextInt(8);
                        if (valueRand == 1) {
                            showLoadingDialog();
                        } else if (valueRand == 2) {
                            showInterstitial();
                        } else {
                            int randomNum = rand.nextInt(28);
                            if (randomNum == 2) {
                                InsidePromoDialog dialogInside = new InsidePromoDialog(ListCategoryActivity.this);
                                dialogInside.show();
                            }
                        }
                    }
                }
            });

            dialogEdit.show();

            //Auto layout: scale from the 600x1024 design size to the screen
            ViewGroup.LayoutParams lp = containerLayout.getLayoutParams();
            int newWidth = (int) (lp.width * AppUtils.screenWidth / 600 / AppUtils.density);
            int newHeight = (int) (lp.height * AppUtils.screenHeight / 1024 / AppUtils.density);
            containerLayout.setLayoutParams(new FrameLayout.LayoutParams(newWidth, newHeight));

            //Change layout
            AppUtils.resizeViews(views, this);
        } else {
            // Toasts when edit is pressed with no selection.
            Toast.makeText(this, "Please select one category to update", Toast.LENGTH_LONG).show();
        }

    }

    /** Ends a loading run still going: its timer stops and its dialog closes. */
    private void endLoading() {
        if (loadingTimer != null)
            loadingTimer.cancel();
        if (loadingDialog != null)
            loadingDialog.dismiss();
    }

    /**
     * Ending the loading run here stops the timer, so no tick tries to reach the dialog of a
     * destroyed screen.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        endLoading();
    }
}
