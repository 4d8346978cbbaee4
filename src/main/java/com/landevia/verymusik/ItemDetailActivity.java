/*
 * Opens one music folder: the folder path from the launching intent is handed to an
 * ItemDetailFragment, which fills the whole content view.
 */
package com.landevia.verymusik;

import android.app.Activity;
import android.os.Bundle;

/**
 * Hosts ItemDetailFragment for the folder chosen in the launcher.
 */
public class ItemDetailActivity extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Only on first creation. After a recreation the fragment manager restores the fragment it
		// already holds, so adding again would stack a second copy.
		if (savedInstanceState == null) {
			Bundle arguments = new Bundle();
			arguments.putString(ItemDetailFragment.ARG_ITEM_ID,
					getIntent().getStringExtra(ItemDetailFragment.ARG_ITEM_ID));
			ItemDetailFragment fragment = new ItemDetailFragment();
			fragment.setArguments(arguments);
			getFragmentManager().beginTransaction().add(android.R.id.content, fragment).commit();
		}
	}
}
