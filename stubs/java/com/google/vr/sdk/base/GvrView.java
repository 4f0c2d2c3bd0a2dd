// Stand-in for the Google VR SDK's GvrView (the SDK is not served). It drives its StereoRenderer
// frame by frame as the real view does: onSurfaceCreated and onSurfaceChanged first, then per frame
// onNewFrame with the head pose, onDrawEye for each eye and onFinishFrame. Frames run on the main
// thread, one every 16 ms while resumed. It shows nothing itself; the head pose is set with
// setHeadRotation, so that gaze can be aimed.
package com.google.vr.sdk.base;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import javax.microedition.khronos.egl.EGLConfig;

public class GvrView extends View {
    public interface StereoRenderer {
        void onNewFrame(HeadTransform headTransform);

        void onDrawEye(Eye eye);

        void onFinishFrame(Viewport viewport);

        void onSurfaceChanged(int width, int height);

        void onSurfaceCreated(EGLConfig config);

        void onRendererShutdown();
    }

    private static final long FRAME_MS = 16;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final HeadTransform headTransform = new HeadTransform();
    private final Eye leftEye = new Eye(Eye.Type.LEFT);
    private final Eye rightEye = new Eye(Eye.Type.RIGHT);
    private final Viewport viewport = new Viewport();
    private StereoRenderer renderer;
    private boolean surfaceCreated;
    private boolean running;

    private final Runnable frame = new Runnable() {
        @Override
        public void run() {
            if (running) {
                drawFrame();
                handler.postDelayed(this, FRAME_MS);
            }
        }
    };

    public GvrView(Context context) {
        super(context);
    }

    public void setRenderer(StereoRenderer renderer) {
        this.renderer = renderer;
    }

    /** Aims the head: pitch (up positive), yaw (left positive) and roll, in radians. */
    public void setHeadRotation(float pitch, float yaw, float roll) {
        headTransform.set(pitch, yaw, roll);
    }

    public void onResume() {
        running = true;
        handler.removeCallbacks(frame);
        handler.postDelayed(frame, FRAME_MS);
    }

    public void onPause() {
        running = false;
        handler.removeCallbacks(frame);
    }

    public void shutdown() {
        onPause();
        if (surfaceCreated && renderer != null) {
            renderer.onRendererShutdown();
        }
        surfaceCreated = false;
    }

    private void drawFrame() {
        if (renderer == null) {
            return;
        }
        final int width = Math.max(getWidth(), 2);
        final int height = Math.max(getHeight(), 1);
        if (!surfaceCreated) {
            surfaceCreated = true;
            renderer.onSurfaceCreated(null);
            renderer.onSurfaceChanged(width, height);
        }
        leftEye.setAspect(width / 2f / height);
        rightEye.setAspect(width / 2f / height);
        renderer.onNewFrame(headTransform);
        renderer.onDrawEye(leftEye);
        renderer.onDrawEye(rightEye);
        viewport.setViewport(0, 0, width, height);
        renderer.onFinishFrame(viewport);
    }
}
