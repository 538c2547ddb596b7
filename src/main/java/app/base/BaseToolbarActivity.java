package app.base;

import android.os.Bundle;

import b.b.k.a_2;

public abstract class BaseToolbarActivity extends BaseAppCompatActivity {
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		a_2 actionBar = getSupportActionBar();
		// show the up arrow, handled in onSupportNavigateUp()
		if (actionBar != null) {
			actionBar.n(true);
		}
	}


	/**
	 * Up always just closes this screen and returns to the one that opened it.
	 */
	@Override
	public boolean onSupportNavigateUp() {

		finish();

		return true;
	}


}
