/*
 * Turns recorder broadcasts into callback calls: on ACTION_FINISHED it reads the file path and
 * save flag from the intent extras and hands them to RecorderCallback.onFinish. The action strings
 * are built from this class's canonical name, so the service that sends them and this receiver
 * share them through these constants.
 */
package com.example.nr_screen_recording_plugin;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

public class RecorderReceiver extends BroadcastReceiver {
    public static final String ACTION_FINISHED = RecorderReceiver.class.getCanonicalName() + ".action.FINISHED";
    public static final String ACTION_RECORDING = RecorderReceiver.class.getCanonicalName() + ".action.RECORDING";
    public static final String ACTION_PREPARED = RecorderReceiver.class.getCanonicalName() + ".action.PREPARED";
    private final RecorderCallback recorderCallback;

    public RecorderReceiver(RecorderCallback recorderCallback) {
        this.recorderCallback = recorderCallback;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ScreenRecording", intent.getAction());
        // With no callback the broadcast is only logged.
        if (recorderCallback == null) return;
        if (ACTION_FINISHED.equals(intent.getAction())) {
            String filePath = intent.getStringExtra("filePath");
            // needSaved falls back to false when the extra is absent.
            boolean needSaved = intent.getBooleanExtra("needSaved", false);
            recorderCallback.onFinish(filePath,needSaved);
        } else if (ACTION_PREPARED.equals(intent.getAction())) {

        } else if (ACTION_RECORDING.equals(intent.getAction())) {

        }
    }

}
