package com.landevia.verymusik;

import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;

/**
 * The start command (see README), not a test: the launcher under Robolectric with the stand-ins
 * up, printing what it lists.
 */
public class StartLauncher extends AppTestBase {
	@Test
	public void start() {
		// Runs under the same setup as the tests, so the servers are up and Parse is initialised
		// before the list is built.
		ListAdapter rows = Robolectric.setupActivity(ItemListActivity.class).getListAdapter();
		System.out.println("veryMusik lists:");
		for (int i = 0; i < rows.getCount(); i++)
			System.out.println("  " + rows.getItem(i));
	}
}
