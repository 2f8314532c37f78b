/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.player.bean;

/** How the stream reaches the phone: relayed by the cloud, or peer to peer. */
public enum LVStreamConnectType {
    LV_STREAM_CONNECT_TYPE_RELAY(0),
    LV_STREAM_CONNECT_TYPE_SRFLX(1),
    LV_STREAM_CONNECT_TYPE_LOCAL(2),
    LV_STREAM_CONNECT_TYPE_IPV6(3);

    private final int value;

    LVStreamConnectType(int value) {
        this.value = value;
    }

    public int getValue() {
        return value;
    }
}
