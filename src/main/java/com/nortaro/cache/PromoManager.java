/*
 * Caches promotional app data and images, and shows the exit confirmation dialog that uses them.
 * startCaching picks the cache folder, kept in cacheDir, and starts PromoCacheThread, which
 * refreshes three separator-joined lists in shared preferences and prefetches their images through
 * AppUtils.loadCachedImage. showExitDialog later reads the apps list back, fills four promo
 * buttons from the cached images and sizes the dialog to the screen. startCaching should run
 * before showExitDialog so that cacheDir points at the folder the images were saved to.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortaro.lovediary.R;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class PromoManager {

    private Activity activity;
    /**
     * Type codes passed to PromoLoader.fetchInternalPromo for the apps list, the interstitial list
     * and the logo games list.
     */
    private final String appsType = "1";
    public static String cacheDirName = "LoveDiaryCache";
    private final String interstitialType = "1000";
    private final String logoGamesType = "1001";
    /**
     * Preference file and keys shared with AppUtils.setupLogoGames, which reads keyLogoGames from
     * the same file.
     */
    public static String prefsName = "PrApps_LoveDiary";
    public static String keyAppsData = "PrAppsData_LoveDiary";
    public static String keyInterstitial = "PrInterstitial_LoveDiary";
    public static String keyLogoGames = "PrLogoGames_LoveDiary";
    /**
     * Joins the parts of each stored list. String.split treats it as a regex, and because it has
     * no special characters it matches literally.
     */
    public static String separator = "@__@";
    /**
     * Set by startCaching, then read by both the cache thread and showExitDialog.
     */
    private File cacheDir;
    private int index = 0;

    public PromoManager(Activity activity) {
        this.activity = activity;
    }

    /**
     * External storage is used when mounted, otherwise the app's cache folder. Any exception is
     * swallowed, and then no thread is started. The thread runs one step below normal priority.
     */
    public void startCaching() {
        try {
            if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED))
                cacheDir = new File(android.os.Environment.getExternalStorageDirectory(), cacheDirName);
            else
                cacheDir = activity.getCacheDir();
            if (!cacheDir.exists())
                cacheDir.mkdirs();

            PromoCacheThread t = new PromoCacheThread();
            t.setPriority(Thread.NORM_PRIORITY - 1);
            if (t.getState() == Thread.State.NEW) {
                t.start();
            }
        } catch (Exception error) { }
    }

    public void showExitDialog() {
        final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
        dialog.setContentView(R.layout.dialog_confirm_exit);

        LinearLayout pnlMoreApps = (LinearLayout) dialog.findViewById(R.id.pnlMoreApps);

        List<ImageView> tmpGames = new ArrayList<ImageView>();
        Boolean isAppsSuccessfull = false;
        try {
            String localPr_appsData = activity.getSharedPreferences(PromoManager.prefsName, Activity.MODE_PRIVATE).getString(PromoManager.keyAppsData, "");
            if (!"".equals(localPr_appsData)) {
                try {
                    final String[] appsData = localPr_appsData.split(separator);

                    int[] apps = {
                        R.id.btnGame1,
                        R.id.btnGame2,
                        R.id.btnGame3,
                        R.id.btnGame4
                    };

                    // The pairs work as in setupLogoGames: button i shows image part 2i and,
                    // through tags 1, 3, 5 and 7, opens part 2i+1. At least eight parts are
                    // needed; otherwise the exception hides the panel.
                    Integer currentIndex = 1;
                    for (index = 0; index < apps.length; index++) {
                        final ImageView gameBtn = (ImageView) dialog.findViewById(apps[index]);
                        // This runs on the UI thread, so an uncached image shows nothing now while
                        // it downloads in the background.
                        gameBtn.setImageBitmap(AppUtils.loadCachedImage(cacheDir, appsData[index * 2]));

                        gameBtn.setTag(currentIndex);
                        currentIndex += 2;
                        // A promo click opens the store page, then closes the dialog and finishes
                        // the activity.
                        gameBtn.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                AppUtils.openMarket(activity, appsData[(Integer) gameBtn.getTag()]);
                                dialog.dismiss();
                                activity.finish();
                            }
                        });
                        tmpGames.add(gameBtn);
                    }
                    isAppsSuccessfull = true;
                    pnlMoreApps.setVisibility(View.VISIBLE);
                } catch (Exception error1) {
                    error1.printStackTrace();
                    pnlMoreApps.setVisibility(View.GONE);
                }
            } else
                pnlMoreApps.setVisibility(View.GONE);
        } catch (Exception error) {
            pnlMoreApps.setVisibility(View.GONE);
        }

        // dialog actions
        dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                dialog.dismiss();

            }
        });

        // Confirming dismisses the dialog and hands over to AppRater.showRatePrompt; this handler
        // does not finish the activity itself.
        Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
        btnYes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppRater.showRatePrompt(activity);
            }
        });

        // Bound to the btnRateApp view, this button opens the app's own store page.
        Button btnMoreApps = (Button) dialog.findViewById(R.id.btnRateApp);
        btnMoreApps.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
                AppUtils.openMarket(activity, "id=com.nortaro.lovediary");
            }
        });

        Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
        // if button is clicked, close the custom dialog
        btnNo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dialog.dismiss();
            }
        });

        // show dialog
        dialog.show();

        // init views
        AppUtils.initScreenSize(activity);

        List<View> holder = new ArrayList<View>();
        holder.add(btnYes);
        holder.add(btnNo);
        holder.add(btnMoreApps);

        for (ImageView p : tmpGames)
            holder.add(p);

        LinearLayout containerPr = (LinearLayout) dialog.findViewById(R.id.containerPr);
        ViewGroup.LayoutParams lp = containerPr.getLayoutParams();
        // The container is scaled from a 640 x 960 design size, not the 600 x 1024 used by
        // resizeViews. A layout height of 600 on a 1920-high screen at density 3 gives 600 * 1920
        // / 960 = 1200, then 400, and 200 after halving when no promo apps are shown.
        int newWidth = (int) (((lp.width * AppUtils.screenWidth) / 640) / AppUtils.density);
        int newHeight = (int) (((lp.height * AppUtils.screenHeight) / 960) / AppUtils.density);
        // halve the height when no promoted apps are shown
        if (!isAppsSuccessfull)
            newHeight /= 2;


        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(newWidth, newHeight);
        containerPr.setLayoutParams(params);

        // The three buttons and any promo images are then resized against the 600 x 1024 base.
        AppUtils.resizeViews(holder, activity);
    }

    /**
     * Runs off the UI thread, so each loadCachedImage call downloads directly when its file is
     * missing. Each list is refetched when empty, and otherwise by chance: one run in five for
     * apps and one in four for the other two. Any exception, including one from a list with too
     * few parts, ends the run silently, so the sections after it are skipped that time.
     */
    class PromoCacheThread extends Thread {

        @Override
        public void run() {
            try {
                // Without an active network, nothing is refreshed or prefetched.
                if (AppUtils.isNetworkAvailable(activity)) {

                    // init apps
                    SharedPreferences prefsApps = activity.getSharedPreferences(prefsName, Activity.MODE_PRIVATE);
                    String localPr_appsData = prefsApps.getString(keyAppsData, "");
                    int cacheApps = new Random().nextInt(5);
                    if ("".equals(localPr_appsData) || cacheApps == 0) {
                        String fetched = PromoLoader.fetchInternalPromo(activity, appsType);
                        // A failed fetch gives an error text, which holds no separator: the
                        // stored list stays then.
                        if (fetched.contains(separator)) {
                            localPr_appsData = fetched;
                            SharedPreferences.Editor editor = prefsApps.edit();
                            editor.putString(keyAppsData, localPr_appsData);
                            editor.commit();
                        }
                    }

                    String[] appsData = localPr_appsData.split(separator);
                    // Prefetches the four images the exit dialog shows, parts 0, 2, 4 and 6.
                    for (int i = 0; i < 4; i++) {
                        AppUtils.loadCachedImage(cacheDir, appsData[i * 2]);
                    }

                    // init interstitial
                    String localPr_interstitialData = prefsApps.getString(keyInterstitial, "");
                    int cacheInterstitial = new Random().nextInt(4);
                    if ("".equals(localPr_interstitialData) || cacheInterstitial == 0) {
                        String fetched = PromoLoader.fetchInternalPromo(activity, interstitialType);
                        if (fetched.contains(separator)) {
                            localPr_interstitialData = fetched;
                            SharedPreferences.Editor editorInterstitial = prefsApps.edit();
                            editorInterstitial.putString(keyInterstitial, localPr_interstitialData);
                            editorInterstitial.commit();
                        }
                    }

                    String[] interstitialData = localPr_interstitialData.split(separator);
                    // Prefetches eight interstitial images, the even parts 0 through 14, so this
                    // list needs at least fifteen parts.
                    for (int i = 0; i < 8; i++) {
                        AppUtils.loadCachedImage(cacheDir, interstitialData[i * 2]);
                    }

                    // init logo games
                    String localPr_logoGames = prefsApps.getString(keyLogoGames, "");
                    int cacheLogoGames = new Random().nextInt(4);
                    if ("".equals(localPr_logoGames) || cacheLogoGames == 0) {
                        String fetched = PromoLoader.fetchInternalPromo(activity, logoGamesType);
                        if (fetched.contains(separator)) {
                            localPr_logoGames = fetched;
                            SharedPreferences.Editor editorInterstitial = prefsApps.edit();
                            editorInterstitial.putString(keyLogoGames, localPr_logoGames);
                            editorInterstitial.commit();
                        }
                    }

                    String[] logoGamesData = localPr_logoGames.split(separator);
                    // The logo games prefetch follows the list length: ten parts fetch five
                    // images, and an odd trailing part is skipped.
                    for (int i = 0; i < logoGamesData.length / 2; i++) {
                        AppUtils.loadCachedImage(cacheDir, logoGamesData[i * 2]);
                    }
                }
            } catch (Exception error) {
            }
        }

    }

}
