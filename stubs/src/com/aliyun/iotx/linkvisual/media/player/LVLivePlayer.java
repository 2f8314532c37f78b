/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.iotx.linkvisual.media.LVMedia;
import com.aliyun.iotx.linkvisual.media.player.bean.LVPlayInfo;
import com.aliyun.iotx.linkvisual.media.player.bean.LVPlayerState;
import com.aliyun.iotx.linkvisual.media.player.bean.LVStreamConnectType;
import com.aliyun.iotx.linkvisual.media.player.bean.LVStreamType;
import com.aliyun.iotx.linkvisual.media.player.bean.LVVideoRotationMode;
import com.aliyun.iotx.linkvisual.media.player.bean.LVVideoScalingMode;
import com.aliyun.iotx.linkvisual.media.player.listener.ILVPlayerExternalRenderListener;
import com.aliyun.iotx.linkvisual.media.player.listener.ILVPlayerListener;
import com.aliyun.iotx.linkvisual.media.video.beans.Yuv420pFrame;

/**
 * Plays a camera's live stream. Here no camera sends one: start reports buffering, then ready, then
 * the first rendered frame; stop reports idle. No frame is decoded, so there is none to lock.
 */
public class LVLivePlayer {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private ILVPlayerListener listener;
    private ILVPlayerExternalRenderListener externalRenderListener;
    private volatile LVPlayerState state = LVPlayerState.STATE_IDLE;
    private String iotId;
    private LVStreamType streamType;
    private LVVideoScalingMode scalingMode;
    private boolean audioStreamInCall;
    private int reconnectCount;
    private int bufferedFrameCount;
    private int maxJitterBufferSizeInMs;

    public LVLivePlayer(Context context) {
    }

    public void setPlayerListener(ILVPlayerListener listener) {
        this.listener = listener;
    }

    public void setUseExternalRender(boolean video, boolean audio, ILVPlayerExternalRenderListener listener) {
        externalRenderListener = video || audio ? listener : null;
    }

    public void setAudioStreamInCall(boolean inCall) {
        audioStreamInCall = inCall;
    }

    public void setVideoScalingMode(LVVideoScalingMode mode) {
        scalingMode = mode;
    }

    public void setLiveDataSource(String iotId, LVStreamType streamType) {
        this.iotId = iotId;
        this.streamType = streamType;
    }

    public void setReconnectCount(int count) {
        reconnectCount = count;
    }

    public void setBufferedFrameCount(int count) {
        bufferedFrameCount = count;
    }

    public void setMaxJitterBufferSizeInMs(int ms) {
        maxJitterBufferSizeInMs = ms;
    }

    public void start() {
        LVMedia.getInstance().log("player start " + iotId + " " + streamType);
        handler.post(() -> {
            changeState(LVPlayerState.STATE_BUFFERING);
            changeState(LVPlayerState.STATE_READY);
            if (listener != null) {
                listener.onRenderedFirstFrame(0);
            }
        });
    }

    public void stop() {
        LVMedia.getInstance().log("player stop " + iotId);
        handler.post(() -> changeState(LVPlayerState.STATE_IDLE));
    }

    private void changeState(LVPlayerState newState) {
        if (state == newState) {
            return;
        }
        state = newState;
        if (listener != null) {
            listener.onPlayerStateChange(newState);
        }
    }

    public LVPlayerState getPlayerState() {
        return state;
    }

    /** The stream comes through the cloud relay here. */
    public LVStreamConnectType getStreamConnectType() {
        return LVStreamConnectType.LV_STREAM_CONNECT_TYPE_RELAY;
    }

    /** No stream data arrives, so bit rate and frame rate are 0. */
    public LVPlayInfo getCurrentPlayInfo() {
        return new LVPlayInfo();
    }

    /** The latest decoded frame, held until unlockYuv420pFrame; none is decoded here. */
    public Yuv420pFrame lockAndGetYuv420pFrame(LVVideoRotationMode rotationMode) {
        return null;
    }

    public void unlockYuv420pFrame() {
    }

    /** Sends a command to the camera over the stream's channel. */
    public void sendExtendedCommand(String command) {
        LVMedia.getInstance().log("player command " + command);
    }
}
