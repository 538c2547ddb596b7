/*
 * Builds the tutorial slideshow from resources looked up by name. Slides numbered from 1 are added
 * until a title string is missing, and each slide gets a matching drawable and description. The
 * AppIntro pager is then styled, and both the done and skip buttons close it. The base context is
 * wrapped by the app's locale manager, so the strings come in the app's chosen language.
 */
package cz.cybenix.alihistory.ui;

import alihistory.price.app.R;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;

import androidx.fragment.app.Fragment;

import com.github.paolorotolo.appintro.AppIntro;

import cz.cybenix.alihistory.App;

import app.ui.tutorial.TutorialSlideFragment;

public class IntroSliderActivity extends AppIntro {
    @Override
    public void attachBaseContext(Context base) {
        super.attachBaseContext(App.localeManager.wrapContext(base));
    }


    /**
     * getIdentifier returns 0 when this package has no resource with that name and type. The loop
     * below relies on that value.
     */
    public final int getResourceId(String name, String defType) {
        return getResources().getIdentifier(name, defType, getPackageName());
    }

    //region Lifecycle

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        getSupportActionBar().hide();

        // The loop has no upper bound and stops at the first slide number with no title. With
        // titles for slides 1 to 4, the lookup for slide 5 returns 0 and ends it. A missing image
        // passes 0 to the fragment, while a missing description makes getString throw.
        for (int slide = 1; ; ++slide) {
            int titleResId = getResourceId("tutorial_slide" + slide + "_title", "string");
            if (titleResId == 0) break;

            int imageResId = getResourceId("tutorial_slide" + slide, "drawable");

            int contentResId = getResourceId("tutorial_slide" + slide + "_description", "string");

            addSlide(TutorialSlideFragment.newInstance(
                    getString(titleResId),
                    imageResId,
                    getString(contentResId)));
        }

        setFadeAnimation();

        setBarColor(getResources().getColor(R.color.app_base_dark));

        setColorDoneText(Color.parseColor("#ffffff"));

        setDoneText(getString(R.string.app_intro_done_button));

        showSkipButton(false);

        setGoBackLock(true);
    }

    @Override
    public void onSkipPressed(Fragment currentFragment) {
        super.onSkipPressed(currentFragment);

        finish();
    }

    @Override
    public void onDonePressed(Fragment currentFragment) {
        super.onDonePressed(currentFragment);

        finish();
    }

    //endregion
}
