/*
 * Shows a rate-this-app dialog after enough use, built on a private preferences file named
 * "apprater" that holds a launch counter, the first launch time and an opt-out flag. recordLaunch
 * must run on each start, and before showRatePrompt, since it alone fills the counter, the first
 * launch time and the app name shown in the dialog. showRatePrompt reads those values, then either
 * finishes the calling activity at once or builds the dialog in code. The dialog's buttons open
 * the store listing, store the opt-out flag or open the developer page.
 */
package com.nortaro.cache;

import android.app.Activity;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.graphics.Color;
import android.net.Uri;
import android.text.format.DateUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaro.lovediary.R;

public class AppRater {

	/**
	 * Filled only by recordLaunch; until that runs, the dialog title and the rate button read
	 * "Rate " followed by an empty name.
	 */
	private static String appName = "";
	private static String packageName = "";
	
	/**
	 * Increments launch_count on every call, even after the user opted out. It writes
	 * date_firstlaunch only while that value is still 0, so the first recorded time is never
	 * overwritten.
	 */
	public static void recordLaunch(Context context) {
		appName=context.getString(R.string.app_name);
		packageName=context.getPackageName();
		SharedPreferences sp = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		Editor edit = sp.edit();
		long count = sp.getLong("launch_count", 0) + 1;
		edit.putLong("launch_count", count);
		Boolean dontShowAgain = sp.getBoolean("dontshowagain", false);
		if (dontShowAgain) {
			edit.commit();
		} else {

			// save the first launch date
			Long date_firstLaunch = sp.getLong("date_firstlaunch", 0);
			// 0 is the default for a missing key, so this branch stores a time once per
			// preferences file.
			if (date_firstLaunch == 0)
				edit.putLong("date_firstlaunch", System.currentTimeMillis());

			edit.commit();

		}
	}

	/**
	 * The context must be an Activity, because every path casts it in order to finish it. Returns
	 * false, after finishing the activity, when the user opted out, fewer than 3 launches are
	 * counted, or less than a day has passed since the first launch. Otherwise it shows the dialog
	 * and returns true, and the finish is left to the Rate and No thanks buttons.
	 */
	public static Boolean showRatePrompt(final Context context){
		packageName=context.getPackageName();
		final SharedPreferences sp = context.getSharedPreferences("apprater", Context.MODE_PRIVATE);
		Boolean show = false;
		Boolean dontShowAgain = sp.getBoolean("dontshowagain", false);
		
		if(dontShowAgain){
			((Activity) context).finish();
			return show;
		}
		
		long launchCount = sp.getLong("launch_count", 0);	//launchCount is counted by recordLaunch.
		Long date_firstLaunch = sp.getLong("date_firstlaunch", 0);	//	first launch date
		if (launchCount < 3) {
			((Activity) context).finish();
			return show;
		}
		
		// With a first launch at time T, a call at T plus 23 hours finishes here, while a call at
		// T plus 25 hours goes on to the dialog. A stored 0 never blocks this check.
		if( System.currentTimeMillis() < date_firstLaunch + DateUtils.DAY_IN_MILLIS){
			((Activity) context).finish();
			return show;
		}
		
		
		//start Rater Dialog, when launchCount >= 3 and first launch is more than 24 hours ago.
		show = true;

		final Dialog dialog = new Dialog(context);
		dialog.setTitle("Rate " + appName);

		LinearLayout ll = new LinearLayout(context);
		ll.setOrientation(LinearLayout.VERTICAL);
		
		ll.setBackgroundColor(Color.parseColor("#fbcfcf"));

		TextView tv = new TextView(context);
		tv.setText(String.format(context.getResources().getString(R.string.rate_app_msg),appName));
		tv.setWidth(240);
		tv.setPadding(4, 0, 4, 10);
		ll.addView(tv);
		tv.setTextColor(Color.BLACK);

		Button b1 = new Button(context);
		b1.setText("Rate " + appName);
		b1.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {

				// The market scheme is tried first. If no app handles it, the same intent is
				// retargeted to the web store page, and a failure of that second start is not
				// caught.
				Intent marketIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName));
				try {
					context.startActivity(marketIntent);
				} catch (ActivityNotFoundException e) {
					marketIntent.setData(Uri.parse("https://play.google.com/store/apps/details?id=" + packageName));
					context.startActivity(marketIntent);
				}

				dialog.dismiss();

				((Activity) context).finish();
			}
		});
		ll.addView(b1);

		Button b2 = new Button(context);
		b2.setText(R.string.no_thanks);
		b2.setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Once this flag is stored, later showRatePrompt calls finish at once, and
				// recordLaunch only counts launches.
				Editor edit = sp.edit();
				if (edit != null) {
					edit.putBoolean("dontshowagain", true);
					edit.commit();
				}
				dialog.dismiss();

				((Activity) context).finish();
			}
		});
		ll.addView(b2);
		
		// more apps button
		Button b3 = new Button(context);
		b3.setText(R.string.more_apps);
		// Unlike the other two buttons, this one neither dismisses the dialog nor finishes the
		// activity. It shows a toast when neither store target can start.
		b3.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {

				Intent marketIntent = new Intent(
						Intent.ACTION_VIEW);
				marketIntent.setData(Uri.parse("market://developer?id=ExampleDeveloper"));
				
				boolean marketFound = tryStartActivity(marketIntent, context);

				if (!marketFound) {
					// fall back to the web store when the market app is missing or disabled
					marketIntent.setData(Uri.parse("https://play.google.com/store/apps/developer?id=ExampleDeveloper"));
					marketFound = tryStartActivity(marketIntent, context);
				}
				
				if (!marketFound) {
					Toast.makeText(context, "Could not open Android market, please install the market app.", Toast.LENGTH_SHORT).show();
				}

			}
		});
		ll.addView(b3);

		dialog.setContentView(ll);
		dialog.show();
		return show;
	}
	
	
	/**
	 * Returns true only when startActivity did not throw ActivityNotFoundException; any other
	 * exception propagates to the caller.
	 */
	private static boolean tryStartActivity(Intent marketIntent, Context context){
		boolean mStarted = false;
		try {
			
			context.startActivity(marketIntent);
			mStarted = true;
			
			
		} catch (ActivityNotFoundException e) {
			
			// No activity can handle the intent.

		}
		return mStarted;
	}
}
