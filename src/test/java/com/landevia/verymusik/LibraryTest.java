/*
 * Writes a folder of files under the app's files dir and checks two things. First, the launcher
 * lists the bundled folder first, the profile row last, and the new folder by its full path.
 * Second, opening that folder through the launcher's click lists only its two score files, titled
 * without extension, in the order Nocturne, Waltz.
 */
package com.landevia.verymusik;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ListFragment;
import android.content.Intent;
import android.widget.ListAdapter;
import android.widget.ListView;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class LibraryTest extends AppTestBase {
	@Test
	public void launcherListsFoldersAndAFolderListsItsPiecesByTitle() throws Exception {
		File folder = writeScore("Chopin", "Waltz.ove", "0 60 480 1\n").getParentFile();
		writeScore("Chopin", "Nocturne.vmus", "0 60 480 1\n");
		// Not a .ove or .vmus file, so it should not count among the 2 pieces below.
		writeScore("Chopin", "notes.txt", "not a score\n");

		ItemListActivity launcher = Robolectric.setupActivity(ItemListActivity.class);
		ListView list = launcher.getListView();
		List<Object> rows = new ArrayList<Object>();
		for (int i = 0; i < list.getAdapter().getCount(); i++)
			rows.add(list.getAdapter().getItem(i));
		assertEquals("Basic musics", rows.get(0));
		assertEquals("My Profile", rows.get(rows.size() - 1));
		// A folder under the files dir is listed by its full path, not by its bare name.
		assertTrue(rows.contains(folder.getPath()));

		Intent opened = click(launcher, list, rows.indexOf(folder.getPath()));
		// Builds the detail screen from the intent that the click started, as the system would.
		ItemDetailActivity detail = Robolectric.buildActivity(ItemDetailActivity.class, opened).setup().get();
		ListAdapter pieces = ((ListFragment) detail.getFragmentManager().findFragmentById(android.R.id.content)).getListAdapter();
		assertEquals(2, pieces.getCount());
		assertEquals("Nocturne", ((Map<?, ?>) pieces.getItem(0)).get("title"));
		assertEquals("Waltz", ((Map<?, ?>) pieces.getItem(1)).get("title"));
	}
}
