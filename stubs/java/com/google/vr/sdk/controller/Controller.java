// Stand-in for the Google VR SDK's Daydream Controller (the SDK is not served): its state is set
// by hand, as a paired controller would report it; setConnectionState connects or disconnects it.
package com.google.vr.sdk.controller;

import android.graphics.PointF;

public class Controller {
    public static class ConnectionStates {
        public static final int DISCONNECTED = 0;
        public static final int SCANNING = 1;
        public static final int CONNECTING = 2;
        public static final int CONNECTED = 3;
    }

    public static class EventListener {
        public void onConnectionStateChanged(int state) {
        }

        public void onUpdate() {
        }
    }

    public boolean clickButtonState;
    public boolean appButtonState;
    public boolean homeButtonState;
    public boolean volumeUpButtonState;
    public boolean volumeDownButtonState;
    public boolean isTouching;
    public final PointF touch = new PointF();
    public final Orientation orientation = new Orientation();

    private EventListener listener;
    private int connectionState = ConnectionStates.DISCONNECTED;
    private boolean started;

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    /** The state set by hand is already the latest one. */
    public void update() {
    }

    /** Connects or disconnects the controller, as the controller service reports it. */
    public void setConnectionState(int state) {
        connectionState = state;
        if (started && listener != null) {
            listener.onConnectionStateChanged(state);
        }
    }

    void setStarted(boolean started) {
        this.started = started;
        if (listener != null) {
            listener.onConnectionStateChanged(started ? connectionState : ConnectionStates.DISCONNECTED);
        }
    }
}
