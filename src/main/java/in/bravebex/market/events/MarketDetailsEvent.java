/*
 * Carries an app details result: a bare state code, or an AppInfo that sets state 1, or state 2
 * when it is null.
 */
package in.bravebex.market.events;

import in.bravebex.market.data.AppInfo;

public class MarketDetailsEvent {
    public final int state;
    public final AppInfo appInfo;

    public MarketDetailsEvent(int state) {
        this.state = state;
        appInfo = null;
    }

    public MarketDetailsEvent(AppInfo appInfo) {
        this.appInfo = appInfo;
        state = appInfo == null ? 2 : 1;
    }
}
