/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.player.listener;

import com.aliyun.iotx.linkvisual.media.player.bean.LVPlayerError;
import com.aliyun.iotx.linkvisual.media.player.bean.LVPlayerState;

public interface ILVPlayerListener {
    void onVideoJitterBufferEmpty();

    void onPlayerStateChange(LVPlayerState state);

    void onVideoSizeChanged(int width, int height);

    void onSeiInfoUpdate(byte[] bytes, int type, long pts);

    void onStandardSeiInfoUpdate(byte[] bytes, int type, long pts);

    void onError(LVPlayerError error);

    void onRenderedFirstFrame(int pts);
}
