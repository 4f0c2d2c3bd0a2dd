/*
 * Carries an app list result with its state code, the apps, their total and whether it is the
 * featured list; AppsFragment ignores events whose featured flag differs from its own.
 */
package in.bravebex.market.events;

import in.bravebex.market.data.ShortAppInfo;

import java.util.ArrayList;

public class MarketListEvent {
    public final int state;
    public final ArrayList<ShortAppInfo> apps;
    public final int total;
    public boolean featured;

    public MarketListEvent(int state, ArrayList<ShortAppInfo> apps, int total, boolean featured) {
        this.state = state;
        this.apps = apps;
        this.total = total;
        this.featured = featured;
    }

    public MarketListEvent(int state, boolean featured) {
        this.state = state;
        this.apps = null;
        // No list came with this event, so total is -1.
        this.total = -1;
        this.featured = featured;
    }
}
