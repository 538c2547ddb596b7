// Stand-in for AppIntro's com.github.paolorotolo.appintro.AppIntro (the served 4.1.0 is built on the
// old support library, not androidx): an AppCompatActivity that pages the slides given to addSlide,
// with a bottom bar holding the skip, next and done buttons. Its views are built in code.
package com.github.paolorotolo.appintro;

import android.graphics.Color;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import java.util.ArrayList;
import java.util.List;

public abstract class AppIntro extends AppCompatActivity {

    // Fixed, so that the pager's fragments find their container again after a re-creation.
    private static final int PAGER_ID = 0x00a1f001;

    private final List<Fragment> slides = new ArrayList<>();
    private FragmentPagerAdapter adapter;
    private ViewPager pager;
    private LinearLayout bottomBar;
    private Button skipButton;
    private Button nextButton;
    private Button doneButton;
    private boolean skipButtonEnabled = true;
    private boolean goBackLock = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);

        pager = new ViewPager(this);
        pager.setId(PAGER_ID);
        adapter = new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                return slides.get(position);
            }

            @Override
            public int getCount() {
                return slides.size();
            }
        };
        pager.setAdapter(adapter);
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                updateButtons();
            }
        });
        root.addView(pager, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));

        // No page indicator is added to this bar, unlike AppIntro, which shows a dot for each
        // slide by default.
        bottomBar = new LinearLayout(this);
        bottomBar.setOrientation(LinearLayout.HORIZONTAL);
        bottomBar.setBackgroundColor(Color.DKGRAY);

        skipButton = newBarButton("SKIP");
        skipButton.setOnClickListener(v -> onSkipPressed(currentSlide()));
        bottomBar.addView(skipButton);

        bottomBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));

        // A text button here, where AppIntro shows an arrow image for next.
        nextButton = newBarButton("NEXT");
        nextButton.setOnClickListener(v -> pager.setCurrentItem(pager.getCurrentItem() + 1, true));
        bottomBar.addView(nextButton);

        doneButton = newBarButton("DONE");
        doneButton.setOnClickListener(v -> onDonePressed(currentSlide()));
        bottomBar.addView(doneButton);

        root.addView(bottomBar, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));

        setContentView(root);
        updateButtons();
    }

    private Button newBarButton(CharSequence text) {
        Button button = new Button(this);
        button.setText(text);
        button.setTextColor(Color.WHITE);
        button.setBackgroundColor(Color.TRANSPARENT);
        return button;
    }

    private Fragment currentSlide() {
        return slides.isEmpty() ? null : slides.get(pager.getCurrentItem());
    }

    /**
     * Skip shows (when enabled) before the last slide, next before the last slide, done on it.
     */
    private void updateButtons() {
        boolean last = pager.getCurrentItem() >= slides.size() - 1;
        skipButton.setVisibility(skipButtonEnabled && !last ? View.VISIBLE : View.INVISIBLE);
        nextButton.setVisibility(last ? View.GONE : View.VISIBLE);
        doneButton.setVisibility(last ? View.VISIBLE : View.GONE);
    }

    public void addSlide(Fragment fragment) {
        slides.add(fragment);
        adapter.notifyDataSetChanged();
        updateButtons();
    }

    /**
     * Pages fade into each other instead of sliding.
     */
    public void setFadeAnimation() {
        pager.setPageTransformer(true, (page, position) -> {
            // Cancel the slide, so the page stays in place while its alpha changes.
            page.setTranslationX(page.getWidth() * -position);
            if (position <= -1f || position >= 1f) {
                page.setAlpha(0f);
                page.setClickable(false);
            } else if (position == 0f) {
                page.setAlpha(1f);
                page.setClickable(true);
            } else {
                page.setAlpha(1f - Math.abs(position));
            }
        });
    }

    public void setBarColor(int color) {
        bottomBar.setBackgroundColor(color);
    }

    public void setColorDoneText(int color) {
        doneButton.setTextColor(color);
    }

    public void setDoneText(CharSequence text) {
        doneButton.setText(text);
    }

    public void showSkipButton(boolean show) {
        skipButtonEnabled = show;
        updateButtons();
    }

    /**
     * @param lock true: the back button is ignored
     */
    public void setGoBackLock(boolean lock) {
        goBackLock = lock;
    }

    @Override
    public void onBackPressed() {
        if (goBackLock) {
            return;
        }
        if (pager.getCurrentItem() > 0) {
            pager.setCurrentItem(pager.getCurrentItem() - 1, true);
        } else {
            super.onBackPressed();
        }
    }

    public void onSkipPressed(Fragment currentFragment) {
    }

    public void onDonePressed(Fragment currentFragment) {
    }
}
