/*
 * Plays the bundled intro video full screen and reports the outcome through the result code. It
 * returns RESULT_FIRST_USER when the video ends, is skipped or is closed, and RESULT_FIRST_USER +
 * 1 on a playback error. Taps toggle a controls overlay, and one Handler orders the delayed steps.
 * Showing the controls schedules their hiding after 3000 ms, and hiding them schedules the system
 * bars to hide after 300 ms. A tap while they are hidden cancels any pending bar hiding and shows
 * the controls after 300 ms.
 */
package cz.cybenix.alihistory.ui;

import alihistory.price.app.R;

import android.annotation.SuppressLint;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.VideoView;

import androidx.appcompat.app.AppCompatActivity;

public class IntroVideoActivity extends AppCompatActivity {
    /**
     * Created on the activity's thread, so every posted task runs on the main thread one after
     * another.
     */
    public final Handler handler = new Handler();
    public final Runnable hideSystemUi = new Runnable() {
        @Override
        @SuppressLint("InlinedApi")
        public void run() {
            // Delayed removal of status and navigation bar
            videoView.setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LOW_PROFILE
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
            );
        }
    };

    public VideoView videoView;

    public View controlsView;
    /**
     * Whether the overlay counts as shown. The tap handler reads it to decide between hiding and
     * showing.
     */
    public boolean controlsVisible;
    public final Runnable showControlsTask = new Runnable() {
        @Override
        public void run() {
            controlsView.setVisibility(View.VISIBLE);

            // Reset the auto-hide of controls
            handler.removeCallbacks(hideControlsTask);
            // Removing first keeps at most one pending auto-hide, so each show restarts the 3000
            // ms countdown instead of stacking hides.
            handler.postDelayed(hideControlsTask, 3000);
        }
    };
    public final Runnable hideControlsTask = this::hideControls;

    /**
     * Also cancels a pending show, so a show posted by a recent tap cannot bring the controls back
     * after this hide.
     */
    public final void hideControls() {
        controlsView.setVisibility(View.GONE);
        controlsVisible = false;

        handler.removeCallbacks(showControlsTask);
        handler.postDelayed(hideSystemUi, 300);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Default result: playback finished normally
        setResult(RESULT_FIRST_USER);

        androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) actionBar.hide();

        setContentView(R.layout.activity_video_intro);

        // Set up the user interaction to manually show or hide the system UI.
        controlsVisible = true;

        controlsView = findViewById(R.id.fullscreen_content_controls);

        videoView = findViewById(R.id.video);
        videoView.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                finish();
            }
        });
        videoView.setOnErrorListener(new MediaPlayer.OnErrorListener() {
            @Override
            public boolean onError(MediaPlayer player, int what, int extra) {
                // This replaces the default result so IntroActivity sees the failure. Returning
                // true marks the error as handled, so the completion listener is not called as
                // well.
                setResult(RESULT_FIRST_USER + 1);
                finish();

                return true;
            }
        });

        // The android.resource URI is built from the package name and the numeric id of the raw
        // video resource.
        videoView.setVideoURI(Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.intro_video));
        videoView.start();

        videoView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (controlsVisible) {
                    hideControls();
                }
                else {
                    // Only the layout flags remain, which drops FULLSCREEN and HIDE_NAVIGATION so
                    // the system bars reappear while the content keeps its full-screen layout.
                    videoView.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                                                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION);
                    controlsVisible = true;

                    handler.removeCallbacks(hideSystemUi);
                    handler.postDelayed(showControlsTask, 300);
                }
            }
        });

        findViewById(R.id.skip_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    @Override
    public void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

        // Hide the controls shortly after the activity has been created.
        handler.removeCallbacks(hideControlsTask);
        // The overlay starts visible, and this hides it 100 ms after creation, which in turn hides
        // the system bars 300 ms later.
        handler.postDelayed(hideControlsTask, 100);
    }
}
