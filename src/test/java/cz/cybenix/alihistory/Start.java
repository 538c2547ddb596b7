/*
 * Launches one of the app's activities under Robolectric the way the host would, then reports what
 * ends up on screen. The intent comes from system properties and is resolved against the app's own
 * package to find the activity class, which is then built through its whole lifecycle. Once the
 * main looper has run, the decor view and any dialog still showing are drawn into one bitmap. The
 * intents the activity started are printed, and the picture is written as a PNG.
 */
package cz.cybenix.alihistory;

import android.app.Activity;
import android.app.Dialog;
import android.content.*;
import android.graphics.*;
import android.net.Uri;
import android.view.View;

import java.io.FileOutputStream;
import java.util.*;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/**
 * The start command (README, "Start"): the host starts the app through the manifest's launcher
 * intent, or a SEND text (-Dsend=...) or VIEW URL (-Dview=...); the main looper runs with the
 * stand-in server up; prints the texts on the screen and writes target/start.png.
 */
public class Start extends AppTest {
    @Test
    public void start() throws Exception {
        Context app = app();
        String send = System.getProperty("send"), view = System.getProperty("view");
        // A send property wins over a view property, so setting both starts the SEND intent; with
        // neither set, the launcher entry is used.
        Intent intent = send != null
                ? new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, send)
                : view != null ? new Intent(Intent.ACTION_VIEW, Uri.parse(view))
                : new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        // setPackage limits resolution to this app, so the class found is one its manifest
        // declares; with no match, resolveActivity gives null and the chain throws.
        String name = app.getPackageManager()
                .resolveActivity(intent.setPackage(app.getPackageName()), 0).activityInfo.name;
        System.out.println("start: " + intent + " -> " + name);
        Activity activity = Robolectric.buildActivity(
                Class.forName(name).asSubclass(Activity.class), intent).setup().get();
        // The screen is read only after run(3000) returns, so work posted while the activity
        // started has had time to land.
        run(3000);
        View window = activity.getWindow().getDecorView();
        texts(window).forEach(text -> System.out.println("text: " + text));
        // The bitmap takes the decor view's laid-out size; a zero width or height would make
        // createBitmap throw.
        Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        window.draw(canvas);
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            View top = dialog.getWindow().getDecorView();
            texts(top).forEach(text -> System.out.println("dialog: " + text));
            // The dialog has its own window; shifting by half the size difference centres it, e.g.
            // a 1080x1920 screen and an 800x400 dialog shift by (140, 760).
            canvas.translate((window.getWidth() - top.getWidth()) / 2f, (window.getHeight() - top.getHeight()) / 2f);
            top.draw(canvas);
        }
        List<String> starts = new ArrayList<>();  // the host hands them out last first
        // started() is drained until it gives null, and inserting at index 0 reverses that order
        // so the list prints oldest first.
        for (Intent next; (next = started()) != null; ) starts.add(0, "started: " + next + " " + next.getExtras());
        starts.forEach(System.out::println);
        // The target directory must already exist; each run overwrites the previous PNG, at
        // quality 100.
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
