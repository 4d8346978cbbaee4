/*
 * Logs a user in through Parse from the two text fields and fills the profile text. onCreate shows
 * any user already logged in. A successful log-in shows the user returned by the server, and a
 * failure leaves the text as it was.
 */
package com.landevia.verymusik;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.parse.LogInCallback;
import com.parse.ParseException;
import com.parse.ParseUser;

/**
 * Logs a user in, and shows the logged-in user's name, gold and points.
 */
public class MyProfileActivity extends Activity {
	private EditText username;
	private EditText password;
	private TextView profile;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_my_profile);
		username = (EditText) findViewById(R.id.username);
		password = (EditText) findViewById(R.id.password);
		profile = (TextView) findViewById(R.id.profile);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				logIn();
			}
		});
		// Null when nobody is logged in, and then showProfile leaves the text empty.
		showProfile(ParseUser.getCurrentUser());
	}

	void logIn() {
		String name = username.getText().toString();
		String pass = password.getText().toString();
		// Empty fields never reach the server. The toast asks for both.
		if (name.length() == 0 || pass.length() == 0) {
			Toast.makeText(this, R.string.fill_in, Toast.LENGTH_LONG).show();
			return;
		}
		ParseUser.logInInBackground(name, pass, new LogInCallback() {
			@Override
			public void done(ParseUser user, ParseException e) {
				if (e != null) {
					Toast.makeText(MyProfileActivity.this, e.getMessage(), Toast.LENGTH_LONG).show();
				} else {
					showProfile(user);
				}
			}
		});
	}

	private void showProfile(ParseUser user) {
		if (user != null) {
			// getInt gives 0 for a field the user lacks, so a new account reads "Gold: 0",
			// "Points: 0".
			profile.setText(getString(R.string.profile, user.getUsername(), user.getInt("gold"), user.getInt("points")));
		}
	}
}
