package app.ui.tutorial;

import alihistory.price.app.R;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

/**
 * Tutorial slide consists of title, image and description.
 *
 * <p>Layout is inflated from {@link R.layout#intro_slide}.
 */
public class TutorialSlideFragment extends Fragment {

    /**
     * These defaults stay in place when the arguments lack a key.
     */
    public String title = "";
    public int image = R.drawable.ic_app;
    public String description = "";

    /**
     * @param title string to store into "title" argument
     * @param image drawable ID to store into "image" argument
     * @param description string to store into "description" argument
     * @return the described fragment
     */
    public static TutorialSlideFragment newInstance(String title, int image, String description) {
        Bundle bundle = new Bundle();

        bundle.putString("title", title);
        bundle.putInt("image", image);
        bundle.putString("description", description);

        TutorialSlideFragment intro = new TutorialSlideFragment();
        intro.setArguments(bundle);

        return intro;
    }

    /**
     * Restores the {@link TutorialSlideFragment#title},
     * {@link TutorialSlideFragment#image} and
     * {@link TutorialSlideFragment#description} from arguments (if available).
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle bundle = getArguments();
        // Without arguments the slide shows the default empty texts and the app icon.
        if (bundle == null) {
            return;
        }
        if (bundle.containsKey("title")) {
            title = bundle.getString("title");
        }
        if (bundle.containsKey("image")) {
            image = bundle.getInt("image");
        }
        if (bundle.containsKey("description")) {
            description = bundle.getString("description");
        }
    }

    /**
     * This will display the tutorial slide!
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.intro_slide, container, false);
        TextView titleLabel = view.findViewById(R.id.tutorial_title);
        titleLabel.setText(title);
        ImageView imageView = view.findViewById(R.id.tutorial_image);
        int resId = image;
        Resources res = getResources();
        // Separate Options objects keep the bounds-only flag out of the real decode.
        BitmapFactory.Options options = new BitmapFactory.Options();
        BitmapFactory.Options dimensions = new BitmapFactory.Options();
        // The shorter screen side is used, so the result is the same in both orientations.
        int displayWidth = Math.min(Resources.getSystem().getDisplayMetrics().widthPixels,
                Resources.getSystem().getDisplayMetrics().heightPixels);
        dimensions.inJustDecodeBounds = true;
        // Only fills outWidth and outHeight; no bitmap is returned here.
        BitmapFactory.decodeResource(res, resId, dimensions);
        if (dimensions.outWidth > displayWidth) {
            // Integer division: a 2400 px wide image on a 1080 px side gives a sample size of 2.
            options.inSampleSize = dimensions.outWidth / displayWidth;
        } else {
            options.inSampleSize = 1;
        }
        Bitmap bm = null;
        // increase the sample size until the bitmap fits into memory
        while (options.inSampleSize <= 32) {
            try {
                bm = BitmapFactory.decodeResource(res, resId, options);
                break;
            } catch (OutOfMemoryError e) {
                options.inSampleSize += 1;
            }
        }
        imageView.setImageBitmap(bm);
        TextView descLabel = view.findViewById(R.id.tutorial_description);
        descLabel.setText(description);
        return view;
    }

}
