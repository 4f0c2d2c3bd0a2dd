/*
 * Receives both the tap and delete broadcasts built by MarketNotificationManager and hands them to
 * its shared instance.
 */
package in.bravebex.market.data;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class NotificationReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        MarketNotificationManager.getInstance().handleBroadcast(context, intent);
    }
}
