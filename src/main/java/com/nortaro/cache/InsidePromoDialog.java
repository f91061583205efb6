/*
 * Shows the in-app promo dialog: a close button and one promotional image whose tap opens a store
 * page. The image and its target are drawn at random, with fixed weights, from the cached promo
 * string in private preferences. If nothing is cached, the image file is missing or the list is
 * too short, a coin flip picks one of two bundled drawables instead. The promo container is then
 * rescaled to the screen and the views passed to AppUtils.resizeViews.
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

public class InsidePromoDialog {
	private Activity activity;
	/**
	 * Read by the image click listener after show returns, so the last value assigned during show
	 * is the one opened.
	 */
	private String promoTarget = "";

	public InsidePromoDialog(Activity activity) {
		super();
		this.activity = activity;
	}
	
	public void show() {
		final Dialog dialog = new Dialog(activity, R.style.FullHeightDialog);
		dialog.setContentView(R.layout.dialog_interstitial_inside);
		// Cancelling with back or an outside touch also dismisses.
		dialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
			
			@Override
			public void onCancel(DialogInterface dialog) {
				dialog.dismiss();
			}
		});
		
		Button btnClose = (Button) dialog.findViewById(R.id.btnClose);
		btnClose.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.dismiss();
			}
		});
		dialog.show();
		
		// Fills the AppUtils screen size and density fields that the sizing arithmetic below
		// depends on.
		AppUtils.initScreenSize(activity);
		List<View> vList = new ArrayList<View>();
		vList.add(btnClose);
		ImageView img_pr = (ImageView) dialog.findViewById(R.id.imgPrGame);	
		
		SharedPreferences prefs = activity.getSharedPreferences(PromoManager.prefsName, Activity.MODE_PRIVATE);
		String prVal = prefs.getString(PromoManager.keyInterstitial, "");
		Random rand = new Random();
		if(!"".equals(prVal)) {
			try {
				// The separator is used as a regex. Pairs run image name, then store target, so 16
				// entries cover all eight choices.
				String[] prArr = prVal.split(PromoManager.separator);
				File pr_dir = getImageDirectory();
				Bitmap image = null;
				// 0–5 selects pair 0 (40%) and 6–8 selects pair 1 (20%). 9–13 select one pair each
				// and 14 selects entries 14 and 15 (each about 6.7%).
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
					// No cached bitmap for the chosen name: a bundled drawable is shown as
					// background and promoTarget is replaced by its id.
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
				// Covers an index past the list's end or any load failure with the same bundled
				// coin flip.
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
		// Added once the image is decided so that resizeViews scales it along with the close
		// button.
		vList.add(img_pr);
		
		img_pr.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				AppUtils.openMarket(activity, promoTarget);
			}
		});
		LinearLayout prContainer = (LinearLayout) dialog.findViewById(R.id.containerPr);
		ViewGroup.LayoutParams layoutParams = prContainer.getLayoutParams();
		// Scales against a 640x960 reference. A 320-wide container on a 1280-wide screen at
		// density 2 becomes 320*1280/640/2 = 320.
		int width = (int) (layoutParams.width*AppUtils.screenWidth/640/AppUtils.density);
		int height = (int) (layoutParams.height*AppUtils.screenHeight/960/AppUtils.density);
		// Only width and height are carried over, so layout margins or gravity on the container
		// are lost.
		prContainer.setLayoutParams(new FrameLayout.LayoutParams(width, height));
		
		AppUtils.resizeViews(vList, activity);
	}
	
	/**
	 * Returns the external promo cache directory when storage is mounted, else the app cache
	 * directory, creating it if needed. Null if the lookup throws.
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
