/*
 * Shows the current password setting and, on Save, checks the input and passes the flag and text
 * to AppUtils.savePassword before closing. The check box starts from the "AskPass" flag in the
 * "Signature" preferences, false when unset.
 */
package com.nortaro.lovediary;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Toast;

import com.nortaro.cache.AppUtils;

/**
 * Turns the lock screen's password on or off and sets the five-digit password. Back leaves without
 * saving.
 */
public class PasswordActivity extends Activity {

	private CheckBox askPasswordCheck;
	private EditText passwordText;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_password);

		askPasswordCheck = (CheckBox) findViewById(R.id.chkAskPassword);
		// Same preferences and default as LockScreenActivity.
		askPasswordCheck.setChecked(getSharedPreferences("Signature", MODE_PRIVATE).getBoolean("AskPass", false));
		passwordText = (EditText) findViewById(R.id.txtPassword);

		Button saveButton = (Button) findViewById(R.id.btnSavePassword);
		saveButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// With the check off any text, even empty, is saved; with it on, "1234" or "12a45"
				// is refused and the screen stays open with what was typed.
				boolean askPass = askPasswordCheck.isChecked();
				String newPassword = passwordText.getText().toString();
				// The lock screen compares exactly five digits.
				if (askPass && !newPassword.matches("[0-9]{5}")) {
					Toast.makeText(PasswordActivity.this, "Error: the password must be 5 digits!",
							Toast.LENGTH_LONG).show();
					return;
				}
				AppUtils.savePassword(askPass, newPassword, PasswordActivity.this);
				Toast.makeText(PasswordActivity.this, "Password setting saved", Toast.LENGTH_LONG).show();
				// Reached only after a save, so a refused password never closes the screen.
				finish();
			}
		});
	}
}
