package com.landevia.verymusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.parse.ParseUser;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class ProfileTest extends AppTestBase {
	static MyProfileActivity logIn(String name, String password) {
		MyProfileActivity profile = Robolectric.setupActivity(MyProfileActivity.class);
		((EditText) profile.findViewById(R.id.username)).setText(name);
		((EditText) profile.findViewById(R.id.password)).setText(password);
		// Returns at once. The Parse request finishes later, so callers use waitFor.
		profile.findViewById(R.id.login).performClick();
		return profile;
	}

	@Test
	public void logInFromTheLauncherMakesTheCurrentUser() throws Exception {
		ItemListActivity launcher = Robolectric.setupActivity(ItemListActivity.class);
		// The last row is the profile row, after every folder.
		Intent opened = click(launcher, launcher.getListView(), launcher.getListView().getCount() - 1);
		assertEquals(MyProfileActivity.class.getName(), opened.getComponent().getClassName());

		MyProfileActivity profile = logIn("ann", "secret");
		TextView shown = (TextView) profile.findViewById(R.id.profile);
		waitFor(() -> shown.getText().length() > 0);
		// A new account starts with 0 gold and 0 points.
		assertEquals("ann\nGold: 0\nPoints: 0", shown.getText().toString());
		assertEquals("ann", ParseUser.getCurrentUser().getUsername());
	}

	@Test
	public void anEmptyFieldSendsNothingAndARefusalShowsTheServersMessage() throws Exception {
		// The empty password stops the request before it is sent, so no user is made.
		logIn("ben", "");
		assertEquals("Enter your user name and password", ShadowToast.getTextOfLatestToast());
		assertNull(ParseUser.getCurrentUser());

		logIn("ben", "first");
		waitFor(() -> ParseUser.getCurrentUser() != null);
		// ben's account keeps the password "first", so "second" is refused by the server rather
		// than by the activity.
		ParseUser.logOut();
		logIn("ben", "second");
		waitFor(() -> "Invalid username/password.".equals(ShadowToast.getTextOfLatestToast()));
		assertNull(ParseUser.getCurrentUser());
	}
}
