// Stand-in for the Flurry analytics agent (not served): sessions are only logged, nothing is sent.
package com.flurry.android;

import android.content.Context;
import android.util.Log;

public final class FlurryAgent {
    private static final String TAG = "FlurryAgent";

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        Log.d(TAG, "session started");
    }

    public static void onEndSession(Context context) {
        Log.d(TAG, "session ended");
    }
}
