/*
 * Shows at most one notification per package name at a time and handles the tap or dismissal of
 * each one. showNotification records each shown item in a static map keyed by package. It also
 * builds two broadcast PendingIntents aimed at NotificationReceiver, one for the tap and one for
 * deletion. The receiver calls handleBroadcast, which opens the store page on a tap, then drops
 * the map entry and cancels the notification. Callers share one instance from getInstance, and ids
 * come from a single static counter.
 */
package in.bravebex.market.data;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import de.greenrobot.event.EventBus;

import in.bravebex.common.events.OrientationListenerEvent;
import in.bravebex.market.R;

import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

public class MarketNotificationManager {
    private static volatile MarketNotificationManager instance = null;
    /**
     * Each notification draws two values from this counter. The first is the notification id and
     * the request code of the tap intent, and the second is the request code of the delete intent.
     * So the first notification uses 101 and 102, and the next uses 103 and 104.
     */
    private static final AtomicInteger idCounter = new AtomicInteger(100);
    private static final HashMap<String, NotificationItem> activeNotifications = new HashMap<>();

    /**
     * Creates the single instance on the first call; the lock makes concurrent first calls share
     * one object.
     */
    public static MarketNotificationManager getInstance() {
        synchronized (MarketNotificationManager.class) {
            if (instance == null) {
                instance = new MarketNotificationManager();
            }
        }
        return instance;
    }

    public void handleBroadcast(final Context context, final Intent intent) {
        final String action = intent.getAction();
        final String packageName = intent.getStringExtra("packageName");

        // Broadcasts without a package or an action are ignored.
        if(TextUtils.isEmpty(packageName) || TextUtils.isEmpty(action)) {
            return;
        }

        if("in.bravebex.market.MarketNotificationManagerAction".equals(action)){
            openMarket(context, packageName);
        }

        final NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The map entry is removed on both tap and dismiss, so a later showNotification for the
        // same package posts again. When no entry exists, the id comes from the intent extra. The
        // delete intent carries no id, so in that case -1 is read and nothing is cancelled.
        final NotificationItem item = activeNotifications.remove(packageName);
        final int id = item == null ? intent.getIntExtra("notificationId", -1) : item.getId();
        if(id >= 0) {
            nm.cancel(id);
        }
    }

    /**
     * Tries the market: scheme first and falls back to the web details page when no activity
     * handles it. FLAG_ACTIVITY_NEW_TASK is needed because the context here can be a receiver's,
     * not an activity's. An OrientationListenerEvent is then posted on the default EventBus, and
     * any failure there is only printed.
     */
    protected void openMarket(final Context context, final String packageName) {
        try {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        } catch (ActivityNotFoundException anfe) {
            final Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("https://play.google.com/store/apps/details?id=" + packageName))
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);

        }

        try {
            final EventBus eventBus = EventBus.getDefault();
            eventBus.post(new OrientationListenerEvent(true));
        } catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * When the package already has an entry, the method returns without posting, so repeated calls
     * neither stack notifications nor change the title.
     */
    public synchronized void showNotification(final Context context, final String packageName, final String applicationTitle) {
        final NotificationItem existsItem = activeNotifications.get(packageName);
        if(existsItem == null) {
            final NotificationItem item = new NotificationItem(idCounter.incrementAndGet(), packageName, applicationTitle);
            activeNotifications.put(packageName, item);

            final NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            // API 26+ posts a notification only through a channel
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                // Creating a channel with an existing id does not add a second channel, so
                // repeating this on each call keeps just one.
                nm.createNotificationChannel(new NotificationChannel("market", context.getString(R.string.title_apps), NotificationManager.IMPORTANCE_DEFAULT));
            }
            final Notification.Builder notificationBuilder = Build.VERSION.SDK_INT >= Build.VERSION_CODES.O ? new Notification.Builder(context, "market") : new Notification.Builder(context);
            notificationBuilder.setContentTitle(item.getTitle()).setTicker(item.getTitle());
            notificationBuilder.setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.notification_big_icon));
            notificationBuilder.setContentText(context.getString(R.string.notification_text));
            notificationBuilder.setSmallIcon(R.drawable.notification_small_icon);

            final Intent intent = new Intent("in.bravebex.market.MarketNotificationManagerAction").setClass(context, NotificationReceiver.class);
            intent.putExtra("packageName", packageName);
            intent.putExtra("notificationId", item.getId());

            // The notification id doubles as the request code, so each package's tap intent stays
            // distinct and FLAG_UPDATE_CURRENT refreshes only its own extras. A mutability flag is
            // required from API 31 on.
            final PendingIntent pm = PendingIntent.getBroadcast(context, item.getId(), intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setContentIntent(pm);

            final Intent deleteIntent = new Intent("in.bravebex.market.MarketNotificationManagerActionDeleted").setClass(context, NotificationReceiver.class);
            deleteIntent.putExtra("packageName", packageName);

            final PendingIntent deletePM = PendingIntent.getBroadcast(context, idCounter.incrementAndGet(), deleteIntent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

            notificationBuilder.setDeleteIntent(deletePM);

            nm.notify(item.getId(), notificationBuilder.build());
        }
    }

    protected static class NotificationItem{
        private final int id;
        private final String packageName;
        private final String title;

        public NotificationItem(int id, String packageName, String applicationTitle){
            this.id = id;
            this.packageName = packageName;
            this.title = applicationTitle;
        }

        public int getId() {
            return id;
        }

        public String getTitle() {
            return title;
        }
    }
}
