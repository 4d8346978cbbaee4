package com.landevia.verymusik;

import android.app.Application;

import com.parse.Parse;

/**
 * Initialises Parse, which the profile and the store use, with the app id and server kept as
 * string resources.
 */
public class VeryMusikApplication extends Application {
	@Override
	public void onCreate() {
		super.onCreate();
		// Runs once per process before any activity, so the profile and store can call Parse
		// straight away.
		Parse.initialize(new Parse.Configuration.Builder(this)
				.applicationId(getString(R.string.parse_app_id))
				.server(getString(R.string.parse_server_url))
				.build());
	}
}
