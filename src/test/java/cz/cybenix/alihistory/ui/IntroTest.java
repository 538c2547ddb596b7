/*
 * Checks the intro screens: the about page, the intro launcher, the two-page slider and the intro
 * video. Each test builds a fresh activity with Robolectric and reads its views. Started intents
 * and activity results come from the activity shadows. idle(ms) advances the looper so timed UI
 * changes can be seen. setUp gives AppSettings a new instance on this test's application before
 * every test, so settings never carry over between tests.
 */
package cz.cybenix.alihistory.ui;

import static cz.cybenix.alihistory.AppTest.idle;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alihistory.price.app.R;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.text.method.LinkMovementMethod;
import android.view.*;
import android.widget.*;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;
import app.data2.AppSettings;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class IntroTest {
    @Before public void setUp() {
        AppSettings.instance = new AppSettings(RuntimeEnvironment.getApplication());
    }

    static <T extends View> List<T> find(View view, Class<T> type, List<T> found) {
        // Only the view's own visibility is checked, so a visible child inside a GONE parent is
        // still collected; the tree is walked depth first.
        if (type.isInstance(view) && view.getVisibility() == View.VISIBLE) found.add(type.cast(view));
        if (view instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
            find(((ViewGroup) view).getChildAt(i), type, found);
        return found;
    }

    static String startedClass(Activity activity) {
        // Each call takes one intent off the shadow's queue and throws if none was started.
        return shadowOf(activity).getNextStartedActivity().getComponent().getClassName();
    }


    @Test public void about() {
        AboutActivity about = Robolectric.buildActivity(AboutActivity.class).setup().get();
        // These screens run without a visible action bar.
        assertFalse(about.getSupportActionBar().isShowing());
        TextView description = about.findViewById(R.id.label_app_description), link = about.findViewById(R.id.link_privacy_policy);
        assertEquals(about.getString(R.string.app_description) + "|Privacy policy", description.getText() + "|" + link.getText());
        assertEquals("https://www.price-tracker.example/privacy", link.getUrls()[0].getURL());
        // LinkMovementMethod is what makes the policy link respond to taps.
        assertTrue(link.getMovementMethod() instanceof LinkMovementMethod);
    }

    @Test public void intro() {
        IntroActivity intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        assertFalse(intro.getSupportActionBar().isShowing());
        // The intro starts the video for a result with request code 55001; that start also sits in
        // the plain queue and is dropped next, so later checks see only new intents.
        ShadowActivity.IntentForResult video = shadowOf(intro).getNextStartedActivityForResult();
        assertEquals(IntroVideoActivity.class.getName() + " 55001", video.intent.getComponent().getClassName() + " " + video.requestCode);
        shadowOf(intro).getNextStartedActivity(); // the video itself
        // RESULT_FIRST_USER starts nothing at once; the slider opens on a click on the intro view,
        // and the intro then finishes.
        shadowOf(intro).receiveResult(video.intent, Activity.RESULT_FIRST_USER, null);
        assertNull(shadowOf(intro).getNextStartedActivity());
        intro.findViewById(R.id.intro).performClick();
        assertEquals(IntroSliderActivity.class.getName(), startedClass(intro));
        assertTrue(intro.isFinishing());

        intro = Robolectric.buildActivity(IntroActivity.class).setup().get();
        video = shadowOf(intro).getNextStartedActivityForResult();
        shadowOf(intro).getNextStartedActivity();
        // Any other code, here RESULT_FIRST_USER + 1 (which the video returns on a playback
        // error), opens the slider right away.
        shadowOf(intro).receiveResult(video.intent, Activity.RESULT_FIRST_USER + 1, null);
        assertEquals(IntroSliderActivity.class.getName(), startedClass(intro));
    }

    @Test public void slider() {
        IntroSliderActivity slider = Robolectric.buildActivity(IntroSliderActivity.class).setup().get();
        View root = slider.getWindow().getDecorView();
        assertFalse(slider.getSupportActionBar().isShowing());
        List<Button> buttons = find(root, Button.class, new ArrayList<>());
        assertEquals(1, buttons.size()); // next, no skip
        ViewPager pager = find(root, ViewPager.class, new ArrayList<>()).get(0);
        FragmentPagerAdapter adapter = (FragmentPagerAdapter) pager.getAdapter();
        assertEquals(2, adapter.getCount());
        // Jumping to page 1 without animation fades the page left to alpha 0, while the current
        // page stays at 1, so each page's alpha equals its index.
        pager.setCurrentItem(1, false);
        for (int page = 0; page < 2; page++) {
            View slide = adapter.getItem(page).getView();
            assertEquals(page, slide.getAlpha(), 0); // the page left faded out
            assertEquals(slider.getString(page == 0 ? R.string.tutorial_slide1_title : R.string.tutorial_slide2_title)
                    + slider.getString(page == 0 ? R.string.tutorial_slide1_description : R.string.tutorial_slide2_description),
                    ((TextView) slide.findViewById(R.id.tutorial_title)).getText() + "" + ((TextView) slide.findViewById(R.id.tutorial_description)).getText());
            assertTrue(((ImageView) slide.findViewById(R.id.tutorial_image)).getDrawable() instanceof BitmapDrawable);
        }
        // Back on the last page keeps the pager at page 1.
        slider.onBackPressed();
        assertEquals(1, pager.getCurrentItem());
        buttons = find(root, Button.class, new ArrayList<>());
        // On the last page the single button reads Done, and clicking it finishes the slider.
        assertEquals("Done", buttons.get(0).getText().toString());
        buttons.get(0).performClick();
        assertTrue(slider.isFinishing());
    }

    @Test public void video() throws IOException {
        IntroVideoActivity video = Robolectric.buildActivity(IntroVideoActivity.class).setup().get();
        assertFalse(video.getSupportActionBar().isShowing());
        View controls = video.findViewById(R.id.fullscreen_content_controls);
        VideoView view = video.findViewById(R.id.video);
        assertEquals("android.resource://alihistory.price.app/" + R.raw.intro_video, shadowOf(view).getVideoURIString());
        // Bytes 4 to 7 of an ISO base media file hold the box type ftyp, so reading 8 bytes checks
        // the raw resource is such a video.
        byte[] head = new byte[8];
        try (InputStream in = video.getResources().openRawResource(R.raw.intro_video)) {
            assertEquals(8, in.read(head));
        }
        assertEquals("ftyp", new String(head, 4, 4, StandardCharsets.US_ASCII));
        // Controls show at first and are gone after 100 ms of idle; 300 ms more puts the video in
        // fullscreen, and a click on the video brings the controls back.
        assertEquals(View.VISIBLE, controls.getVisibility());
        idle(100);
        assertEquals(View.GONE, controls.getVisibility());
        idle(300);
        assertTrue((view.getSystemUiVisibility() & View.SYSTEM_UI_FLAG_FULLSCREEN) != 0);
        view.performClick();
        idle(300);
        assertEquals(View.VISIBLE, controls.getVisibility());
        // Skip, completion and playback error each finish the activity, and only an error returns
        // RESULT_FIRST_USER + 1.
        video.findViewById(R.id.skip_button).performClick();
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(video).getResultCode());

        video = Robolectric.buildActivity(IntroVideoActivity.class).setup().get();
        // The shadow plays nothing, so the completion listener is called directly.
        shadowOf((VideoView) video.findViewById(R.id.video)).getOnCompletionListener().onCompletion(null);
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER, shadowOf(video).getResultCode());

        video = Robolectric.buildActivity(IntroVideoActivity.class).setup().get();
        shadowOf((VideoView) video.findViewById(R.id.video)).getOnErrorListener().onError(null, 1, 0);
        assertTrue(video.isFinishing());
        assertEquals(Activity.RESULT_FIRST_USER + 1, shadowOf(video).getResultCode());
    }
}
