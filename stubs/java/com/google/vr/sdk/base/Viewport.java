// Stand-in for the Google VR SDK's Viewport (the SDK is not served): the area of the screen drawn to.
package com.google.vr.sdk.base;

public class Viewport {
    public int x;
    public int y;
    public int width;
    public int height;

    public void setViewport(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }
}
