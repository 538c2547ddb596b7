/*
 * Posts a high-importance notification about a product's price change, titled with the product
 * name and showing its image when that can be downloaded. It returns early when the user has
 * turned price notifications off or the notification service is unavailable. Tapping the
 * notification opens MainActivity as a fresh task. The image is fetched synchronously over the
 * network, so the method must run off the main thread.
 */
package app.data2;

import alihistory.price.app.R;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.util.Log;

import androidx.core.app.NotificationCompat;
import androidx.preference.PreferenceManager;

import cz.cybenix.alihistory.ui.main.MainActivity;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

public class PriceNotifier {
    /**
     * Incremented on every post, so each notification gets its own id and none replaces another;
     * it restarts at 1 in each new process.
     */
    public static int notificationId = 1;

    public static void showPriceNotification(Context context, Product product) {
        AppSettings prefs = AppSettings.getInstance(context);
        Resources resources = prefs.context.getResources();
        String key = resources.getString(R.string.key_price_notifications);
        // Boolean.valueOf yields true only for the text "true", ignoring case; any other default
        // string means off.
        boolean defaultValue = Boolean.valueOf(resources.getString(R.string.price_notifications_default));
        if (!PreferenceManager.getDefaultSharedPreferences(prefs.context).getBoolean(key, defaultValue)) {
            return;
        }

        NotificationManager notificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (notificationManager == null) {
            Log.w("PriceNotifier", "Can't get notification manager!");
            return;
        }

        String channelName = context.getString(R.string.notification_channel_price_change);
        // Channels exist only from API 26; re-creating the same channel id on later calls leaves
        // the existing channel in place apart from its name.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationChannel channel = new NotificationChannel(
                    "channel-price-changes",
                    channelName,
                    NotificationManager.IMPORTANCE_HIGH
            );
            notificationManager.createNotificationChannel(channel);
        }

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, "channel-price-changes");
        builder.setSmallIcon(R.drawable.ic_stat_onesignal_default);
        builder.setContentTitle(product.title);
        builder.setAutoCancel(true);
        builder.setContentText(context.getString(R.string.price_change_body));

        String imageUrl = product.imageUrl;
        Bitmap bitmap = null;
        // An empty or non-http imageUrl throws MalformedURLException, which is an IOException, so
        // the notification simply gets no large icon.
        try {
            URL url = new URL(imageUrl);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            connection.setDoInput(true);
            connection.connect();
            bitmap = BitmapFactory.decodeStream(connection.getInputStream());
            connection.disconnect();
        } catch (IOException e) {
            e.printStackTrace();
        }
        if (bitmap != null) {
            builder.setLargeIcon(bitmap);
        }

        Intent resultIntent = new Intent(context, MainActivity.class);
        resultIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ArrayList<Intent> intents = new ArrayList<>();
        intents.add(resultIntent);
        if (intents.isEmpty()) {
            throw new IllegalStateException(
                    "No intents added to TaskStackBuilder; cannot getPendingIntent"
            );
        }
        Intent[] intentArray = intents.toArray(new Intent[intents.size()]);
        // NEW_TASK, CLEAR_TASK and TASK_ON_HOME make a tap clear any existing app task and send
        // Back to the home screen.
        intentArray[0] = new Intent(intentArray[0])
                .addFlags(
                        Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK | Intent.FLAG_ACTIVITY_TASK_ON_HOME
                );

        // Request code 0 with FLAG_UPDATE_CURRENT makes every notification share one
        // PendingIntent, updated in place.
        PendingIntent pendingIntent = PendingIntent.getActivities(
                context,
                0,
                intentArray,
                PendingIntent.FLAG_UPDATE_CURRENT,
                null
        );
        builder.setContentIntent(pendingIntent);

        notificationManager.notify(notificationId++, builder.build());
    }
}
