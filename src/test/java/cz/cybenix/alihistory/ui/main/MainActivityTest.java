/*
 * Robolectric tests of the main screen, built on helpers from AppTest: every test calls app()
 * first to set up the application, then main(intent) opens MainActivity and started() takes the
 * next started activity, or null when there is none. The texts(), run(), runUntil() and idle()
 * helpers read views and let queued work finish. Products are added to ProductStore before main(),
 * so the list is built from them. Network answers come from the catalogue that standIn serves.
 */
package cz.cybenix.alihistory.ui.main;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import alihistory.price.app.R;

import android.app.AlarmManager;
import android.content.*;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.webkit.WebView;
import android.widget.*;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.google.firebase.messaging.FirebaseMessaging;

import java.net.URLEncoder;
import java.util.*;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.*;

import app.connectivity.ConnectivityMonitor;
import app.data2.*;
import app.utils.p1;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.install.model.InstallStatus;
import cz.cybenix.alihistory.App;
import cz.cybenix.alihistory.AppTest;
import cz.cybenix.alihistory.broadcast.AlarmReceiver;
import cz.cybenix.alihistory.ui.*;
import cz.cybenix.alihistory.ui.settings.PreferencesActivity;

public class MainActivityTest extends AppTest {

    @Test
    public void start() throws Exception {
        Context app = app();
        // Before any screen opens, app() must already have bound these singletons to the one
        // application context, subscribed to the keepalive topic, registered exactly one
        // connectivity listener and scheduled an alarm.
        assertSame(app, App.instance);
        assertNotNull(AppSettings.instance);
        assertSame(app, ProductStore.instance.context);
        assertSame(app, p1.e);
        assertTrue(FirebaseMessaging.getInstance().topics.contains("keepalive"));
        assertEquals(1, ConnectivityMonitor.instance.listeners.size());
        // Each scheduled alarm's PendingIntent is traced back to its saved Intent, so the check
        // passes when any one of them targets AlarmReceiver, whatever other alarms exist.
        assertTrue(shadowOf(app.getSystemService(AlarmManager.class)).getScheduledAlarms().stream().anyMatch(alarm ->
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName().equals(AlarmReceiver.class.getName())));

        MainActivity main = main(null);
        Toolbar toolbar = main.findViewById(R.id.toolbar);
        assertEquals("AliHistory", ((TextView) main.findViewById(R.id.toolbar_title)).getText().toString());
        assertEquals(R.drawable.ic_cog_solid, shadowOf(toolbar.getNavigationIcon()).getCreatedFromResId());
        // The first launch sends the user to IntroActivity; started() has to consume that start
        // before the next check reads the menu's.
        assertEquals(IntroActivity.class.getName(), started().getComponent().getClassName());
        // android.R.id.home is the cog navigation icon checked above, and it opens the settings.
        shadowOf(main).clickMenuItem(android.R.id.home);
        assertEquals(PreferencesActivity.class.getName(), started().getComponent().getClassName());
        // A second MainActivity in the same application starts nothing, so the intro is shown on
        // the first launch only.
        main(null);
        assertNull(started());
    }

    /**
     * The h1000dp qualifier gives a screen tall enough for all five rows to be laid out, since
     * getChildAt only reaches rows that are attached.
     */
    @Test
    @Config(qualifiers = "h1000dp")
    public void productList() throws Exception {
        Context app = app();
        ProductStore store = ProductStore.getInstance(app);
        // The last argument of product() matches each row's place in the expected order below
        // (Gone 0, Cheaper 1, Dearer 2, Same 3, Bad 4), so the list is checked in that order, not
        // in the order of adding.
        store.addProduct(product("1", "Same", 10, 10, 80, true, 3));
        store.addProduct(product("2", "Cheaper", 8, 10, 60, true, 1));
        store.addProduct(product("3", "Dearer", 12, 10, 40, true, 2));
        store.addProduct(product("4", "Gone", 10, 10, 20, false, 0));
        store.addProduct(product("5", "Bad", 10, 10, 19.9, true, 4));
        RecyclerView list = main(null).findViewById(R.id.recycler);
        // Icons arrive asynchronously, so the rows are read only once all five ImageViews hold a
        // drawable, with a limit of 5000.
        runUntil(() -> Arrays.stream(new int[] {0, 1, 2, 3, 4}).allMatch(i ->
                ((ImageView) list.getChildAt(i).findViewById(R.id.icon)).getDrawable() != null), 5000);
        // rows[i][0] is the product id, used only for the image check, and subList(1, ...) drops
        // it before comparing with the row's texts. A changed price adds the original and the
        // percentage: 8 against 10 gives -20.0 %, and 12 against 10 gives +20.0 %. An equal price
        // shows one amount, and an unavailable product shows Not available instead.
        String[][] rows = {
                {"4", "Gone", "Feedback: ", "20.0 %", "Not available"},
                {"2", "Cheaper", "Feedback: ", "60.0 %", "Price: ", "$ 8.00", "$ 10.00", "-20.0 %"},
                {"3", "Dearer", "Feedback: ", "40.0 %", "Price: ", "$ 12.00", "$ 10.00", "+20.0 %"},
                {"1", "Same", "Feedback: ", "80.0 %", "Price: ", "$ 10.00"},
                {"5", "Bad", "Feedback: ", "19.9 %", "Price: ", "$ 10.00"}};
        // Colours and smiles follow the feedback: 80 is happy, 60 good, 40 neutral, 20 worry and
        // 19.9 bad, so exactly 20 still counts as worry and the bad band lies below it.
        int[] bands = {R.color.smile_worry, R.color.smile_good, R.color.smile_neutral, R.color.smile_happy, R.color.smile_bad};
        int[] smiles = {R.drawable.smile_worry, R.drawable.smile_good, R.drawable.smile_neutral, R.drawable.smile_happy, R.drawable.smile_bad};
        // In the image check & binds before |, so the expected pixel is the path's hash code cut
        // to its low 24 bits with full alpha; for the row of id 2 that path is /kf/2.jpg.
        for (int i = 0; i < 5; i++) {
            View row = list.getChildAt(i);
            assertEquals(Arrays.asList(rows[i]).subList(1, rows[i].length), texts(row));
            assertEquals(app.getColor(bands[i]), ((TextView) row.findViewById(R.id.sellerInfo)).getCurrentTextColor());
            assertEquals(smiles[i], shadowOf(((ImageView) row.findViewById(R.id.sellerSmile)).getDrawable()).getCreatedFromResId());
            // the stand-in's image: one colour taken from its path
            assertEquals(0xFF000000 | ("/kf/" + rows[i][0] + ".jpg").hashCode() & 0xFFFFFF,
                    ((BitmapDrawable) ((ImageView) row.findViewById(R.id.icon)).getDrawable()).getBitmap().getPixel(0, 0));
        }
        // Row 1 is Cheaper and row 2 Dearer, the two products whose price changed, so these checks
        // cover the struck-through original price and the colour of the sign for a drop and for a
        // rise.
        TextView original = list.getChildAt(1).findViewById(R.id.original_price);
        assertTrue((original.getPaintFlags() & Paint.STRIKE_THRU_TEXT_FLAG) != 0);
        assertEquals(app.getColor(R.color.smile_bad), ((TextView) list.getChildAt(1).findViewById(R.id.price_plus_minus)).getCurrentTextColor());
        assertEquals(app.getColor(R.color.smile_happy), ((TextView) list.getChildAt(2).findViewById(R.id.price_plus_minus)).getCurrentTextColor());
    }

    @Test
    public void demoProduct() throws Exception {
        app();
        // The catalogue marks this item unsold. The first part still expects a loaded product, and
        // the second part, left with the loader's first product only, expects that product
        // reported as gone.
        standIn.catalogue.setSold("32877088601", false);
        RecyclerView list;
        synchronized (standIn.catalogue) {  // the stand-in answers once this is left
            // While this thread holds the catalogue's lock the answer is held back, so the
            // placeholder row is certain to be seen before the product replaces it.
            list = main(null).findViewById(R.id.recycler);
            assertEquals(Arrays.asList("Loading an example product…"), texts(list.getChildAt(0)));
        }
        RecyclerView shown = list;  // the same screen, not left
        // The loading row has one text; more than one means the product row has been bound.
        runUntil(() -> texts(shown.getChildAt(0)).size() > 1, 9000);
        List<String> texts = texts(shown.getChildAt(0));
        assertTrue(texts.get(0).startsWith("DeRuiLaDy 2019") && texts.contains("Example"));
        assertTrue(shown.getChildAt(0).findViewById(R.id.sellerSmile).isShown());

        // none is sold: a fresh loader, with its first demo product only, which the stand-in says is gone
        DemoProductLoader.instance = null;
        // getInstance hands its loading task to the executor, which here only records it, so the
        // product list can be cut to its first entry before the task runs. subList(1, 10) needs at
        // least ten products, or it throws. The executor is restored before the screen opens.
        List<Runnable> runs = new ArrayList<>();
        ShadowPausedAsyncTask.overrideExecutor(runs::add);
        DemoProductLoader.getInstance(app()).products.subList(1, 10).clear();
        ShadowPausedAsyncTask.overrideExecutor(null);
        RecyclerView none = main(null).findViewById(R.id.recycler);
        // The recorded task runs on its own thread after the screen is up, so the screen sees the
        // loading row first and then the loader's result.
        new Thread(runs.get(0)).start();
        runUntil(() -> !texts(none.getChildAt(0)).get(0).startsWith("Loading"), 9000);
        assertEquals(Arrays.asList("The example product is not available."), texts(none.getChildAt(0)));
    }

    @Test
    public void search() throws Exception {
        ProductStore store = ProductStore.getInstance(app());
        store.addProduct(product("1", "Red Dress", 10, 10, 90, true, 0));
        store.addProduct(product("2", "Lamp", 10, 10, 90, true, 1));
        store.addProduct(product("3", "blue dress", 10, 10, 90, true, 2));
        MainActivity main = main(null);
        RecyclerView list = main.findViewById(R.id.recycler);
        TextView empty = main.findViewById(R.id.empty_view);
        SearchView search = (SearchView) ((Toolbar) main.findViewById(R.id.toolbar)).getMenu().findItem(R.id.search).getActionView();
        // The query matches part of the title regardless of case, and the matches keep the store's
        // order; run(100) after each query lets the filtering reach the list.
        search.setQuery("DRESS", false);
        run(100);
        assertEquals(Arrays.asList("Red Dress", "blue dress"), titles(list));
        search.setQuery("chair", false);
        run(100);
        assertEquals(Arrays.asList(), titles(list));
        assertEquals(View.VISIBLE, empty.getVisibility());
        // With no match, the empty view shows the query in its message. Clearing the query brings
        // back all three products in order and hides the empty view again.
        assertEquals("No products found for chair.", empty.getText().toString());
        search.setQuery("", false);
        run(100);
        assertEquals(Arrays.asList("Red Dress", "Lamp", "blue dress"), titles(list));
        assertEquals(View.GONE, empty.getVisibility());
    }

    @Test
    public void delete() throws Exception {
        ProductStore store = ProductStore.getInstance(app());
        store.addProduct(product("1", "First", 10, 10, 90, true, 0));
        store.addProduct(product("2", "Second", 10, 10, 90, true, 1));
        RecyclerView list = main(null).findViewById(R.id.recycler);
        // The count is taken after the screen opens, so only the reschedules caused by deleting
        // are measured.
        long reschedules = reschedules();
        // The same confirmation is shown twice: the negative button leaves both products, then the
        // positive one removes First.
        for (int button : new int[] {DialogInterface.BUTTON_NEGATIVE, DialogInterface.BUTTON_POSITIVE}) {
            list.getChildAt(0).findViewById(R.id.delete).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            assertTrue(texts(dialog.getWindow().getDecorView()).contains("Do you really want to stop tracking this product?"));
            dialog.getButton(button).performClick();
            run(300);
        }
        assertEquals(Arrays.asList("Second"), titles(list));
        // A fresh ProductStore reads what was saved, which shows the deletion persisted and not
        // just the in-memory list; one reschedule in all shows that cancelling does not
        // reschedule.
        assertEquals(1, new ProductStore(app()).products.size());
        assertEquals(reschedules + 1, reschedules());
    }

    @Test
    public void openProductAndAliExpress() throws Exception {
        ProductStore.getInstance(app()).addProduct(product("7", "Lamp", 10, 10, 90, true, 0));
        MainActivity main = main(null);
        ((RecyclerView) main.findViewById(R.id.recycler)).getChildAt(0).performClick();
        // Tapping a row opens the web screen with the product serialized as JSON under
        // product_json, while the open_aliexpress button opens it with no extras at all.
        Intent web = started();
        assertEquals(WebActivityAliexpress.class.getName(), web.getComponent().getClassName());
        assertEquals("7", new JSONObject(web.getStringExtra("product_json")).getString("id"));
        main.findViewById(R.id.open_aliexpress).performClick();
        web = started();
        assertEquals(WebActivityAliexpress.class.getName(), web.getComponent().getClassName());
        assertNull(web.getExtras());
    }

    @Test
    public void shareAndView() throws Exception {
        app();
        // Of two links in the shared text, only the first is opened, passed under url.
        main(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT,
                "Look: https://s.click.aliexpress.com/e/_demo1, or https://s.click.aliexpress.com/e/_demo2"));
        Intent web = started();
        assertEquals("https://s.click.aliexpress.com/e/_demo1", web.getStringExtra("url"));
        // The started intent is replayed into a real WebActivityAliexpress so that its handling of
        // the short link actually runs.
        WebActivityAliexpress screen = Robolectric.buildActivity(WebActivityAliexpress.class, web).setup().get();
        WebView page = screen.findViewById(R.id.webView);
        runUntil(() -> shadowOf(page).getLastLoadedUrl() != null, 5000);  // once the redirects are followed
        // The final item address appears URL-encoded inside the loaded address rather than loaded
        // as it stands.
        assertTrue(shadowOf(page).getLastLoadedUrl().contains(
                URLEncoder.encode("https://www.aliexpress.com/item/4000112108198.html", "UTF-8")));
        started();  // the intro of the first start

        // Text without a link starts nothing and shows one dialog with the message and an OK
        // button. Draining the intro start above keeps assertNull(started()) about this share
        // only.
        main(new Intent(Intent.ACTION_SEND).setType("text/plain").putExtra(Intent.EXTRA_TEXT, "no link here"));
        assertEquals(Arrays.asList(app().getString(R.string.nothing_to_open), "OK"),
                texts(ShadowDialog.getLatestDialog().getWindow().getDecorView()));
        assertNull(started());

        String item = "https://m.aliexpress.com/item/4000009373614.html";
        // A VIEW intent for an item page passes its address on unchanged.
        main(new Intent(Intent.ACTION_VIEW, Uri.parse(item)));
        assertEquals(item, started().getStringExtra("url"));
    }

    @Test
    public void offlineBanner() throws Exception {
        app();
        View banner = main(null).findViewById(R.id.internet_status);
        long reschedules = reschedules();
        // With the connection cut, the banner is still hidden at 4900 and shown by 5100, so it
        // waits about five seconds of being offline, and showing it reschedules once.
        host(false);
        idle(4900);
        assertEquals(View.GONE, banner.getVisibility());
        idle(200);
        assertEquals(View.VISIBLE, banner.getVisibility());
        assertEquals(reschedules + 1, reschedules());
        // Coming back online hides the banner within 100 and reschedules again.
        host(true);
        idle(100);
        assertEquals(View.GONE, banner.getVisibility());
        assertEquals(reschedules + 2, reschedules());
        // An outage of 3000, shorter than that wait, never shows the banner, even 6000 after it
        // ends.
        host(false);
        idle(3000);
        host(true);
        idle(6000);
        assertEquals(View.GONE, banner.getVisibility());
    }

    @Test
    public void inAppUpdate() throws Exception {
        app();
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        // An offer of 121 starts no flow, while one of 200 does.
        AppUpdateManager.offerUpdate(121);
        main.pause().resume();
        run(100);
        assertEquals(Collections.emptyList(), AppUpdateManager.startedFlows);
        AppUpdateManager.offerUpdate(200);
        // Two resumes with the same offer start the flow once only, and the offered version is
        // saved as the last update version.
        main.pause().resume();
        main.pause().resume();
        run(100);
        assertEquals(Collections.singletonList(200), AppUpdateManager.startedFlows);
        assertEquals(200, AppSettings.instance.getLastUpdateVersion());

        // A DOWNLOADED state shows a snackbar whose RESTART action completes the update exactly
        // once.
        AppUpdateManager.pushInstallState(InstallStatus.DOWNLOADED);
        run(500);
        View decor = main.get().getWindow().getDecorView();
        assertTrue(texts(decor).containsAll(Arrays.asList(app().getString(R.string.update_downloaded), "RESTART")));
        decor.findViewById(com.google.android.material.R.id.snackbar_action).performClick();
        assertEquals(1, AppUpdateManager.completedUpdates);
    }

    /**
     * Takes the first text of each attached row, so rows not laid out are left out, and an empty
     * list gives an empty result.
     */
    static List<String> titles(RecyclerView list) {
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) titles.add(texts(list.getChildAt(i)).get(0));
        return titles;
    }
}
