/*
 * Adds an up arrow to the support action bar when there is one; pressing it just finishes the
 * activity instead of navigating to a parent.
 */
package app.base;

import android.os.Bundle;

import androidx.appcompat.app.ActionBar;

public abstract class BaseToolbarActivity extends BaseAppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		ActionBar actionBar = getSupportActionBar();
		// show the up arrow, handled in onSupportNavigateUp()
		if (actionBar != null) {
			actionBar.setDisplayHomeAsUpEnabled(true);
		}
	}


	@Override
	public boolean onSupportNavigateUp() {

		finish();

		return true;
	}


}
