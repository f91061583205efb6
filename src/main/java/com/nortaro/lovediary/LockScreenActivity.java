/*
 * Guards entry to the diary list with a five-digit PIN. If the "AskPass" flag in the "Signature"
 * preferences is false, it goes straight to ListDiaryActivity. Otherwise keypad presses build pin
 * and updateDots mirrors its length. At five digits the PIN is checked against the stored
 * "Password": a match opens the list, and a mismatch clears the entry.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;

import java.util.ArrayList;

public class LockScreenActivity extends Activity {

	/**
	 * Digits entered so far; it only grows to five before being checked and then reset or
	 * accepted.
	 */
	private String pin = "";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_lock_screen);

		AdView adView = (AdView) this.findViewById(R.id.adView);
		AdRequest adRequest = new AdRequest.Builder().build();
		adView.loadAd(adRequest);
		SharedPreferences settings = this.getSharedPreferences(
				"Signature", MODE_PRIVATE);
		boolean askPassword = settings.getBoolean("AskPass",
				false);
		// The flag defaults to false, so with no saved setting the lock is skipped.
		if (!askPassword) {
			startActivity(new Intent(this, ListDiaryActivity.class));
			finish();
		}
		setupKeypad();
		ArrayList<View> views = new ArrayList<View>();
		AppUtils.setupLogoGames(this, views);
		// set size on views
		AppUtils.resizeViews(views, this);
	}

	/**
	 * The keypad is expected to hold rows of LinearLayouts, each holding key views. An ImageView
	 * key deletes, a text key whose label starts with a digit appends it, and any other text key
	 * closes the screen.
	 */
	private void setupKeypad() {
		LinearLayout pnlKeypad = (LinearLayout) this
				.findViewById(R.id.pnlKeypad);
		int rows = pnlKeypad.getChildCount();
		for (int i = 0; i < rows; i++) {
			LinearLayout row = (LinearLayout) pnlKeypad.getChildAt(i);
			int cols = row.getChildCount();
			for (int j = 0; j < cols; j++) {
				View button = row.getChildAt(j);
				button.setOnClickListener(new OnClickListener() {

					public void onClick(View arg0) {

						if (arg0 instanceof ImageView) {
							// delete request
							if (pin.length() > 1) {
								pin = pin.substring(0, pin.length() - 1);
							} else {
								pin = "";
							}
							updateDots();
						} else {
							CharSequence text = ((TextView) arg0).getText();
							if (Character.isDigit(text.charAt(0))) {
								pin = pin + text;
								updateDots();
								// The check fires as soon as the fifth digit lands. With a stored
								// "12345", pressing 1, 2, 3, 4, 5 unlocks; any other five digits
								// reset pin to "".
								if (pin.length() == 5) {
									SharedPreferences settings = LockScreenActivity.this
											.getSharedPreferences(
													"Signature", MODE_PRIVATE);
									String passwordStr = settings
											.getString("Password",
													"");
									if (!passwordStr.equals(pin)) {
										pin = "";
										Toast.makeText(
												LockScreenActivity.this,
												R.string.diary_wrong_pass,
												Toast.LENGTH_LONG).show();
										updateDots();
									} else {
										Toast.makeText(
												LockScreenActivity.this,
												"Login successfully!",
												Toast.LENGTH_LONG).show();
										Intent intent = new Intent(
												LockScreenActivity.this,
												ListDiaryActivity.class);
										startActivity(intent);
										finish();
									}
								}
							} else {
								closeActivity();
							}
						}
					}
				});
			}
		}
	}

	/**
	 * The first pin.length() dots are drawn active and the rest plain, so "123" against five dots
	 * shows three active and two plain.
	 */
	private void updateDots() {
		LinearLayout pnlLockImage = (LinearLayout) this
				.findViewById(R.id.pnlLockImage);
		int cols = pnlLockImage.getChildCount();
		for (int i = 0; i < cols; i++) {
			ImageView image = (ImageView) pnlLockImage.getChildAt(i);
			if (i < pin.length()) {
				image.setImageResource(R.drawable.dot_active);
			} else {
				image.setImageResource(R.drawable.dot);
			}
		}

	}

	private void closeActivity() {
		finish();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if (keyCode == KeyEvent.KEYCODE_BACK) {

			// Back closes the lock screen without opening the diary list.
			closeActivity();
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
