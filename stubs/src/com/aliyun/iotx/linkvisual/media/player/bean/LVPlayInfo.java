/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.player.bean;

/** What the player measures of the stream it plays. */
public class LVPlayInfo {
    public int bitRate;
    public int frameRate;
}
