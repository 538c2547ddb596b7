/*
 * Runs the intro sequence. On creation it starts the video screen with request code 55001 and
 * waits for its result. It opens the slide tutorial when the intro view is tapped, or when the
 * video comes back with any result other than RESULT_FIRST_USER.
 */
package cz.cybenix.alihistory.ui;

import alihistory.price.app.R;

import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.view.View;

import app.base.BaseAppCompatActivity;

public class IntroActivity extends BaseAppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_intro);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        findViewById(R.id.intro).setOnClickListener(this::openSlider);

        startActivityForResult(new Intent(IntroActivity.this, IntroVideoActivity.class), 55001);
    }

    public void openSlider(View view) {
        startActivity(new Intent(IntroActivity.this, IntroSliderActivity.class));
        // Finishing here means going back from the slider does not return to this screen.
        finish();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // IntroVideoActivity sets RESULT_FIRST_USER by default and changes it only to
        // RESULT_FIRST_USER + 1 on a playback error, so this branch is the error fallback into the
        // slider.
        if (requestCode == 55001 && resultCode != RESULT_FIRST_USER) {
            Log.w("Intro", "Video playback error!");

            startActivity(new Intent(IntroActivity.this, IntroSliderActivity.class));
        }
    }
}
