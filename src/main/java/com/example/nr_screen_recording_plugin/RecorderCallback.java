/*
 * Receives the recording's file path and a save flag once recording ends.
 */
package com.example.nr_screen_recording_plugin;

public interface RecorderCallback {
    void onFinish(String filePath, boolean needSaved);
}
