/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.player.listener;

/** With external rendering the app draws the decoded frames itself (LVLivePlayer.lockAndGetYuv420pFrame). */
public interface ILVPlayerExternalRenderListener {
    boolean onAudioData(byte[] data, int length, long pts);

    void onVideoFrameUpdate(int width, int height, long pts);

    void onAudioHeader(int sampleRate, int channels, int bits);
}
