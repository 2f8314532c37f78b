/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.video.beans;

import java.nio.ByteBuffer;

/** A decoded frame: Y, U and V planes one after another in a direct buffer. */
public class Yuv420pFrame {
    public int width;
    public int height;
    private final ByteBuffer directBuffer;

    public Yuv420pFrame(int width, int height) {
        this.width = width;
        this.height = height;
        this.directBuffer = ByteBuffer.allocateDirect(width * height * 3 / 2);
    }

    public ByteBuffer getDirectBuffer() {
        return directBuffer;
    }
}
