/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.liveintercom.listener;

/** Gets the recorded 16-bit PCM before it is sent; answers whether the data may be sent. */
public interface ILVLiveIntercomVoiceChangeListener {
    boolean onAudioData(byte[] data, int length);
}
