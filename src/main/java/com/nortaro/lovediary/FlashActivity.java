package com.nortaro.lovediary;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;

import com.nortaro.cache.AppRater;
import com.nortaro.cache.AppUtils;
import com.nortaro.cache.DatabaseHelper;
import com.nortaro.cache.SoundManager;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Splash screen: records the launch, sets up sound and the database, then opens the lock screen
 * after one second.
 */
public class FlashActivity extends Activity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.flash);

		AppRater.recordLaunch(this);
		logoImage = (ImageView)this.findViewById(R.id.imgFlash);

		views = new ArrayList<View>();
		views.add(logoImage);

		AppUtils.resizeViews(views, this);

		SoundManager.getInstance();
		SoundManager.init(this);

		/// Create database if it does not exist yet in the current version
		SharedPreferences prefs = this.getSharedPreferences("database", MODE_PRIVATE);

		// Any stored value other than 1, including the default 0 on first launch, triggers
		// database creation; 1 is stored once it succeeded, so later launches skip it.
		int databaseCreated = prefs.getInt("version", 0);
		if(databaseCreated != 1){
			DatabaseHelper dbHelper = new DatabaseHelper(this);
			try {
				dbHelper.createDatabase();

				SharedPreferences.Editor editor = prefs.edit();
				editor.putInt("version", 1);
				editor.commit();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}

		Handler handler = new Handler();

		// run a task after 1 second to start the lock screen
		handler.postDelayed(new Runnable() {

			public void run() {

				// make sure we close the splash screen so the user won't come
				// back when it presses back key

				Intent intent = new Intent(FlashActivity.this, LockScreenActivity.class);
				FlashActivity.this.startActivity(intent);
				FlashActivity.this.finish();

			}

		}, 1000); // time in milliseconds (1 second = 1000 milliseconds)

	}

	private ImageView logoImage;
	private List<View> views;
}
