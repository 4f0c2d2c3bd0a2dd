/*
 * Wraps the VR SDK's controller so that an activity can start and stop it with its own life and
 * poll it. The constructor wires the listeners once: connection changes set a volatile flag that
 * another thread reads, and each update notice refreshes the one shared Controller that
 * getController hands out.
 */
package in.bravebex.common.framework;

import android.content.Context;

import com.google.vr.sdk.controller.Controller;
import com.google.vr.sdk.controller.ControllerManager;

/**
 * Follows the Daydream controller through the VR SDK's ControllerManager while started: whether it
 * is connected, and its latest state, which the cursor reads every frame.
 */
public class ControllerEventsManager {
    private final ControllerManager controllerManager;
    private final Controller controller;
    private volatile boolean connected = false;

    public ControllerEventsManager(Context context) {
        controllerManager = new ControllerManager(context, new ControllerManager.EventListener() {
            @Override
            public void onApiStatusChanged(int state) {
            }

            @Override
            public void onRecentered() {
            }
        });
        controller = controllerManager.getController();
        controller.setEventListener(new Controller.EventListener() {
            @Override
            public void onConnectionStateChanged(int state) {
                // Any state other than CONNECTED counts as disconnected, including one still
                // connecting.
                connected = state == Controller.ConnectionStates.CONNECTED;
            }

            @Override
            public void onUpdate() {
                // Refreshes the shared controller's state fields, so a reader on the render thread
                // sees the newest data.
                controller.update();
            }
        });
    }

    public void start() {
        controllerManager.start();
    }

    public void stop() {
        controllerManager.stop();
    }

    public boolean isConnected() {
        return connected;
    }

    public Controller getController() {
        return controller;
    }
}
