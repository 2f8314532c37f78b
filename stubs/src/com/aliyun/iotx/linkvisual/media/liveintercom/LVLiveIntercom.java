/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.liveintercom;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.aliyun.iotx.linkvisual.media.LVMedia;
import com.aliyun.iotx.linkvisual.media.audio.AudioParams;
import com.aliyun.iotx.linkvisual.media.liveintercom.bean.LVLiveIntercomMode;
import com.aliyun.iotx.linkvisual.media.liveintercom.listener.ILVLiveIntercomListener;
import com.aliyun.iotx.linkvisual.media.liveintercom.listener.ILVLiveIntercomVoiceChangeListener;

/** Talks to the camera. Here no device answers: start and stop report the recorder starting and ending. */
public class LVLiveIntercom {
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final AudioParams audioParams;
    private LVLiveIntercomMode mode;
    private ILVLiveIntercomVoiceChangeListener voiceChangeListener;
    private ILVLiveIntercomListener listener;
    private String iotId;

    public LVLiveIntercom(Context context, AudioParams audioParams) {
        this.audioParams = audioParams;
    }

    public void setLiveIntercomMode(LVLiveIntercomMode mode) {
        this.mode = mode;
    }

    public void setUseExternalVoiceChange(boolean use, ILVLiveIntercomVoiceChangeListener listener) {
        voiceChangeListener = use ? listener : null;
    }

    public void setLiveIntercomListener(ILVLiveIntercomListener listener) {
        this.listener = listener;
    }

    public void start(String iotId) {
        this.iotId = iotId;
        LVMedia.getInstance().log("intercom start " + iotId + " " + mode + " " + audioParams.sampleRate + "Hz");
        handler.post(() -> {
            if (listener != null) {
                listener.onRecorderStart();
                listener.onTalkReady();
            }
        });
    }

    public void stop() {
        LVMedia.getInstance().log("intercom stop " + iotId);
        iotId = null;
        handler.post(() -> {
            if (listener != null) {
                listener.onRecorderEnd();
            }
        });
    }
}
