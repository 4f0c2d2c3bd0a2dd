// Stand-in for the Google VR SDK's Eye (the SDK is not served): one eye's view and projection.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class Eye {
    public static class Type {
        public static final int MONOCULAR = 0;
        public static final int LEFT = 1;
        public static final int RIGHT = 2;
    }

    private final int type;
    private final float[] eyeView = new float[16];
    private final float[] perspective = new float[16];
    private float aspect = 1f;

    public Eye(int type) {
        this.type = type;
        // The eyes sit 64 mm apart, each shifted half of that from the head's centre.
        Matrix.setIdentityM(eyeView, 0);
        Matrix.translateM(eyeView, 0, type == Type.LEFT ? 0.032f : type == Type.RIGHT ? -0.032f : 0f, 0f, 0f);
    }

    void setAspect(float aspect) {
        this.aspect = aspect;
    }

    public int getType() {
        return type;
    }

    public float[] getEyeView() {
        return eyeView;
    }

    public float[] getPerspective(float zNear, float zFar) {
        Matrix.perspectiveM(perspective, 0, 90f, aspect, zNear, zFar);
        return perspective;
    }
}
