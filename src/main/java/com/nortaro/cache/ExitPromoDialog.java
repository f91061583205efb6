/*
 * Builds the exit dialog: three buttons plus one promotional image that opens a store page when
 * tapped. The image and its store target come from a cached promo string in private preferences,
 * chosen by weighted random pick. A coin flip between two bundled drawables is used when no string
 * is stored, the cached image is missing, or parsing fails. After the dialog is shown, the promo
 * container and views are scaled to the screen through AppUtils.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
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

public class ExitPromoDialog {
	private Activity activity;
	/**
	 * A field rather than a local because the image's click listener reads it later. Whichever
	 * assignment in show runs last is the target opened.
	 */
	private String promoTarget = "";

	public ExitPromoDialog(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public void show() {
		final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog_interstitial_exit);
		// Back or outside-touch cancels also dismiss the dialog.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		Button btnYes = (Button) dialog.findViewById(R.id.btnYes);
		btnYes.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				// The dialog is dismissed first, then the activity is handed to
				// AppRater.showRatePrompt.
				AppRater.showRatePrompt(activity);
			}
		});
		Button btnRateApp = (Button) dialog.findViewById(R.id.btnRateApp);
		btnRateApp.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
				AppUtils.openMarket(activity, "id=com.exampledev.lovediary");
			}
		});
		Button btnNo = (Button) dialog.findViewById(R.id.btnNo);
		btnNo.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		
		// Must run before the AppUtils.screenWidth, screenHeight and density reads in the sizing
		// step below.
		AppUtils.initScreenSize(activity);
		List<View> vList = new ArrayList<View>();
		vList.add(btnYes);
		vList.add(btnNo);
		vList.add(btnRateApp);
		
		ImageView img_pr = (ImageView) dialog.findViewById(R.id.imgPrGame);	
		
		SharedPreferences prefs = activity.getSharedPreferences(PromoManager.prefsName, Activity.MODE_PRIVATE);
		// An empty default means no promo list is cached, which leads to the bundled fallback.
		String prVal = prefs.getString(PromoManager.keyInterstitial, "");
		Random rand = new Random();
		if(!"".equals(prVal)) {
			try {
				// String.split treats the separator as a regular expression. Even indexes hold
				// cached image names and the following odd index holds that image's store target.
				String[] prArr = prVal.split(PromoManager.separator);
				File pr_dir = getImageDirectory();
				Bitmap image = null;
				// Weighted pick over 0..14. Values 0–5 choose pair 0 (6 in 15, 40%) and 6–8 choose
				// pair 1 (3 in 15, 20%). Each of 9 through 13 picks its own pair, and 14 picks
				// entries 14 and 15, each 1 in 15.
				int randVal = rand.nextInt(15);
				if(randVal >= 0 && randVal <= 5) {
					image = AppUtils.loadCachedImage(pr_dir, prArr[0]);
					promoTarget = prArr[1];
				}
				else if(randVal >= 6 && randVal <= 8) {
					image = AppUtils.loadCachedImage(pr_dir, prArr[2]);
					promoTarget = prArr[3];
				}
				else if(randVal == 9) {
					image = AppUtils.loadCachedImage(pr_dir, prArr[4]);
					promoTarget = prArr[5];
				}
				else if(randVal == 10) {
					image = AppUtils.loadCachedImage(pr_dir, prArr[6]);
					promoTarget = prArr[7];
				}
				else if(randVal == 11) {
					image = AppUtils.loadCachedImage(pr_dir, prArr[8]);
					promoTarget = prArr[9];
				}
				else if(randVal == 12) {
					image = AppUtils.loadCachedImage(pr_dir, prArr[10]);
					promoTarget = prArr[11];
				}
				else if(randVal == 13) {
					image = AppUtils.loadCachedImage(pr_dir, prArr[12]);
					promoTarget = prArr[13];
				}
				else {
					image = AppUtils.loadCachedImage(pr_dir, prArr[14]);
					promoTarget = prArr[15];
				}
				if(image != null) {
					img_pr.setImageBitmap(image);
				}
				else {
					// A null image means the chosen file could not be loaded. One of two bundled
					// drawables is picked with even odds and promoTarget is overwritten with its
					// matching store id.
					if(rand.nextBoolean()) {
						img_pr.setBackgroundResource(R.drawable.pr_cookie_blast);
						promoTarget = "id=com.examplestudio.cookieblast";
					}
					else {
						img_pr.setBackgroundResource(R.drawable.pr_jelly_pop);
						promoTarget = "id=com.examplestudio.jellypop";
					}
				}	
			} catch (Exception ex) {
				// Reached when the list has fewer than 16 entries or loading throws; the same
				// bundled coin flip is used.
				if(rand.nextBoolean()) {
					img_pr.setBackgroundResource(R.drawable.pr_cookie_blast);
					promoTarget = "id=com.examplestudio.cookieblast";
				}
				else {
					img_pr.setBackgroundResource(R.drawable.pr_jelly_pop);
					promoTarget = "id=com.examplestudio.jellypop";
				}
			}		
		} else {
			if(rand.nextBoolean()) {
				img_pr.setBackgroundResource(R.drawable.pr_cookie_blast);
				promoTarget = "id=com.examplestudio.cookieblast";
			}
			else {
				img_pr.setBackgroundResource(R.drawable.pr_jelly_pop);
				promoTarget = "id=com.examplestudio.jellypop";
			}
		}	
		// Added after the image is set so that resizeViews scales it with the buttons.
		vList.add(img_pr);
		
		img_pr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.openMarket(activity, promoTarget);
			}
		});
		LinearLayout prContainer = (LinearLayout) dialog.findViewById(R.id.containerPr);
		ViewGroup.LayoutParams layoutParams = prContainer.getLayoutParams();
		// Scales the layout size against a 640x960 reference. For example, a 600x400 container on
		// a 1280x1920 screen at density 2 gives 600*1280/640/2 = 600 and 400*1920/960/2 = 400.
		int width = (int) (layoutParams.width*AppUtils.screenWidth/640/AppUtils.density);
		int height = (int) (layoutParams.height*AppUtils.screenHeight/960/AppUtils.density);
		// The new params carry only width and height, so any margins or gravity from the layout
		// are dropped.
		prContainer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		
		AppUtils.resizeViews(vList, activity);
	}
	
	/**
	 * Uses the promo cache directory on external storage when it is mounted, otherwise the app's
	 * cache directory, creating it if absent. Exceptions are swallowed, so null comes back if the
	 * lookup itself throws.
	 */
	private File getImageDirectory() {
		File dir = null;
		try {
			String state = Environment.getExternalStorageState();
			if (state.equals(Environment.MEDIA_MOUNTED)) {
				dir = new File(Environment.getExternalStorageDirectory(), PromoManager.cacheDirName);
			} else {
				dir = activity.getCacheDir();
			}

			if (!dir.exists())
				dir.mkdirs();
		} catch (Exception ex) {

		}
		return dir;
	}
}
