/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media;

import android.util.Log;

import com.aliyun.iotx.linkvisual.media.utils.ILVLogCallback;

/** The media SDK's entry: its log lines go to the installed callback, else to Logcat. */
public class LVMedia {
    private static final LVMedia INSTANCE = new LVMedia();
    private volatile ILVLogCallback logCallback;

    public static LVMedia getInstance() {
        return INSTANCE;
    }

    public void setLogCallback(ILVLogCallback callback) {
        logCallback = callback;
    }

    /** Used by the player and the intercom for their own log lines. */
    public void log(String msg) {
        ILVLogCallback callback = logCallback;
        if (callback != null) {
            callback.onLogCallback((byte) Log.INFO, msg);
        } else {
            Log.i("LVMedia", msg);
        }
    }
}
