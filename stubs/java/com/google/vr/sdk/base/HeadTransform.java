// Stand-in for the Google VR SDK's HeadTransform (the SDK is not served): the head pose of a frame.
package com.google.vr.sdk.base;

import android.opengl.Matrix;

public class HeadTransform {
    private final float[] headView = new float[16];
    private float pitch;
    private float yaw;
    private float roll;

    public HeadTransform() {
        set(0f, 0f, 0f);
    }

    /** Sets the head's orientation in radians: pitch (up positive), yaw (left positive), roll. */
    public void set(float pitch, float yaw, float roll) {
        this.pitch = pitch;
        this.yaw = yaw;
        this.roll = roll;
        // The head view takes world coordinates into the head's: the inverse of its orientation.
        Matrix.setRotateM(headView, 0, (float) -Math.toDegrees(roll), 0f, 0f, 1f);
        Matrix.rotateM(headView, 0, (float) -Math.toDegrees(pitch), 1f, 0f, 0f);
        Matrix.rotateM(headView, 0, (float) -Math.toDegrees(yaw), 0f, 1f, 0f);
    }

    public void getHeadView(float[] headView, int offset) {
        System.arraycopy(this.headView, 0, headView, offset, 16);
    }

    /** Pitch, yaw and roll in radians. */
    public void getEulerAngles(float[] eulerAngles, int offset) {
        eulerAngles[offset] = pitch;
        eulerAngles[offset + 1] = yaw;
        eulerAngles[offset + 2] = roll;
    }
}
