/*
 * Shows the launcher list: the folder paths from VmusManager, then one extra profile row. A tap on
 * a row opens that folder's detail screen or the profile screen, and the options menu opens the
 * store.
 */
package com.landevia.verymusik;

import android.app.ListActivity;
import android.content.Intent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The launcher: lists the music folders, then "My Profile".
 */
public class ItemListActivity extends ListActivity {
	/**
	 * Kept from the last onResume. onListItemClick uses its length to tell folder rows from the
	 * trailing profile row.
	 */
	private String[] folders;

	@Override
	protected void onResume() {
		super.onResume();
		// Rebuilt on every return, so a folder installed from the store shows.
		folders = VmusManager.getMusicList(this);
		List<String> items = new ArrayList<String>(Arrays.asList(folders));
		items.add(getString(R.string.my_profile));
		setListAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, items));
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		// Rows 0 to folders.length-1 are folders. With 3 folders, position 3 is the added profile
		// row.
		if (position < folders.length) {
			Intent detailIntent = new Intent(this, ItemDetailActivity.class);
			detailIntent.putExtra(ItemDetailFragment.ARG_ITEM_ID, folders[position]);
			startActivity(detailIntent);
		} else {
			startActivity(new Intent(this, MyProfileActivity.class));
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.item_list, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == R.id.action_store) {
			startActivity(new Intent(this, MusicStoreActivity.class));
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
