/*
 * Runs as a started, unbound service that turns MarketRequestEvent posts on the default EventBus
 * into loads by a ServiceMarketManager. The manager exists from onCreate to onDestroy, and its
 * running loads are cancelled on destroy.
 */
package in.bravebex.market.data;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.annotation.Nullable;

import de.greenrobot.event.EventBus;

import in.bravebex.common.utils.HLog;
import in.bravebex.market.events.MarketRequestEvent;

public class MarketService extends Service {
    private static final String LOG_TAG = MarketService.class.getSimpleName();

    private final EventBus eventBus = EventBus.getDefault();
    private ServiceMarketManager marketManager = null;

    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        HLog.debug(LOG_TAG, "onCreate");

        try {
            eventBus.register(this);
        } catch (Exception e){
            e.printStackTrace();
        }

        marketManager = new ServiceMarketManager();
    }

    @Override
    public void onDestroy() {
        HLog.debug(LOG_TAG, "onDestroy");

        try {
            eventBus.unregister(this);
        } catch (Exception e){
            e.printStackTrace();
        }

        marketManager.cancelAll();
        marketManager = null;
        super.onDestroy();
    }

    /**
     * EventBus calls this method because of its onEvent name. Type 0 loads the regular list, 1 the
     * featured list and 2 the details of one app. Any other type, or an event arriving after
     * onDestroy, is ignored.
     */
    public void onEvent(final MarketRequestEvent event){
        if(marketManager != null) {
            switch (event.type) {
                case 0:
                    marketManager.loadList(event.params, false);
                    break;
                case 1:
                    marketManager.loadList(event.params, true);
                    break;
                case 2:
                    marketManager.loadDetails(event.params);
                    break;
            }
        }
    }
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        HLog.debug(LOG_TAG, "onStartCommand");

        // START_STICKY asks the system to recreate the service if its process is killed.
        return START_STICKY;
    }

}
