/*
 * Shows the music files of one folder as a two-line list and, on a tap, opens MusicViewerActivity
 * for the chosen file. onCreate reads the folder path from the fragment arguments, shortens it
 * into a readable activity title and binds the folder's entry list from VmusManager.musicList.
 * onListItemClick looks up the same list again by folder, so the tapped position indexes the
 * entries the adapter showed.
 */
package com.landevia.verymusik;

import android.app.ListFragment;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import java.util.List;
import java.util.Map;

/**
 * A fragment listing the music files of a single folder.
 */
public class ItemDetailFragment extends ListFragment {
	private static final String TAG = "veryMusik";
	/**
	 * The fragment argument representing the item ID that this fragment
	 * represents.
	 */
	public static final String ARG_ITEM_ID = "item_id";

	/**
	 * Folder path taken from the ARG_ITEM_ID argument; it is also the key into
	 * VmusManager.musicList. It stays null when the argument is absent.
	 */
	private String folder = null;

	/**
	 * Mandatory empty constructor for the fragment manager to instantiate the
	 * fragment (e.g. upon screen orientation changes).
	 */
	public ItemDetailFragment() {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		if (getArguments().containsKey(ARG_ITEM_ID)) {
			folder = getArguments().getString(ARG_ITEM_ID);
			String title = folder;
			// Known storage prefixes become a label, e.g. "/sdcard/Songs" becomes the sdcard
			// string plus ": Songs"; any other path is shown unchanged.
			if (title.startsWith("/sdcard/")) {
				title = getString(R.string.sdcard) + ": " + title.substring("/sdcard/".length());
			} else if (title.startsWith("/data/data/com.landevia.verymusik/files")) {
				title = getString(R.string.phone) + ": " + title.substring("/data/data/com.landevia.verymusik/files".length());
			}
			getActivity().setTitle(title);
			// The "My Profile" entry has no music list, so no adapter is set for it.
			if (!folder.equalsIgnoreCase("My Profile")) {
				List<Map<String, String>> items = VmusManager.musicList.get(folder);
				// Each entry map supplies "title" for the first line and "desc" for the second;
				// onListItemClick also reads its "file" key.
				SimpleAdapter adapter = new SimpleAdapter(getActivity(), items,
						android.R.layout.simple_list_item_2, new String[] {
								"title", "desc" }, new int[] {
								android.R.id.text1, android.R.id.text2 });
				setListAdapter(adapter);
			}
		}
	}

	@Override
	public void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		Intent detailIntent = new Intent(getActivity(),
				MusicViewerActivity.class);
		List<Map<String, String>> items = VmusManager.musicList.get(folder);
		Map<String, String> item = items.get(position);
		Log.i(TAG, "select " + item.get("file"));
		// The viewer gets both the file and its folder so it can find the entry again.
		detailIntent.putExtra("file", item.get("file"));
		detailIntent.putExtra("folder", folder);
		startActivity(detailIntent);
	}
}
