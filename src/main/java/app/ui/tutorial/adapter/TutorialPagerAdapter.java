package app.ui.tutorial.adapter;

import android.content.Context;

import androidx.fragment.app.Fragment;

import app.product.ProductsFragment;

import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;

/**
 * This holds the {@link ProductsFragment}
 */
public class TutorialPagerAdapter extends FragmentPagerAdapter {

    /**
     * Indexed by page position; only index 0 is reached while getCount returns 1.
     */
    public static final int[] pageTitleIds = {
            2131623995,
            2131623996,
    };
    public final Context context;

    public TutorialPagerAdapter(Context context, FragmentManager fm) {
        super(fm);
        this.context = context;
    }

    @Override
    public int getCount() {
        return 1;
    }

    @Override
    public Fragment getItem(int position) {
        // A new ProductsFragment is returned for every position.
        return new ProductsFragment();
    }

    /**
     * Returns the page title from the current resources.
     *
     * @param position the page to get its title
     * @return the extracted {@link String} title for the provided {@code position}
     */
    @Override
    public CharSequence getPageTitle(int position) {
        // A position outside pageTitleIds throws ArrayIndexOutOfBoundsException.
        return context.getResources().getString(pageTitleIds[position]);
    }
}
