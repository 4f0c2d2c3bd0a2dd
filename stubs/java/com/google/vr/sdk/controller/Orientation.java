// Stand-in for the Google VR SDK's controller Orientation (the SDK is not served): a unit quaternion.
package com.google.vr.sdk.controller;

public class Orientation {
    public float x;
    public float y;
    public float z;
    public float w = 1f;

    public void set(float x, float y, float z, float w) {
        this.x = x;
        this.y = y;
        this.z = z;
        this.w = w;
    }
}
