/*
 * Asks for market data by a numeric request type plus a Bundle of optional parameters such as a
 * search query.
 */
package in.bravebex.market.events;

import android.os.Bundle;

public class MarketRequestEvent {
    public final int type;
    public final Bundle params;

    public MarketRequestEvent(int type, Bundle params) {
        this.type = type;
        this.params = params;
    }
}
