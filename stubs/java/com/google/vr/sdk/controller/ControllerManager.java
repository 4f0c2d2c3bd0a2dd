// Stand-in for the Google VR SDK's ControllerManager (the SDK is not served). It hands out the one
// paired Controller of this device; while started, the controller reports its connection state and
// updates to its listener as they are set on it.
package com.google.vr.sdk.controller;

import android.content.Context;

public class ControllerManager {
    public interface EventListener {
        void onApiStatusChanged(int state);

        void onRecentered();
    }

    private static final Controller PAIRED = new Controller();

    public ControllerManager(Context context, EventListener listener) {
    }

    public void start() {
        PAIRED.setStarted(true);
    }

    public void stop() {
        PAIRED.setStarted(false);
    }

    public Controller getController() {
        return PAIRED;
    }
}
