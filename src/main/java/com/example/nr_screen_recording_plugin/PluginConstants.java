/*
 * Shared log tag, default recording time limit and the method channel name.
 */
package com.example.nr_screen_recording_plugin;

public class PluginConstants {
    public static final String PLUGIN_TAG = "ScreenRecording";
    public static final int DEFAULT_LIMIT_TIME = 30 * 1000;
    //    平台通道名称，用于flutter与android平台保持一致的通道方法调用
    public static final String CHANNEL_NAME = "nr_screen_recording_channel";

}
