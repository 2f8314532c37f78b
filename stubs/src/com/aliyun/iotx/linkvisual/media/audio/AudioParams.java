/* Stand-in for Aliyun LinkVisual (the camera's stream player and intercom, a device; not served on Maven Central): only the members the app calls. */
package com.aliyun.iotx.linkvisual.media.audio;

/** The intercom's audio format. */
public class AudioParams {
    public static final AudioParams AUDIOPARAM_MONO_16K_AAC_LC = new AudioParams(16000, 1, "AAC_LC");

    public final int sampleRate;
    public final int channels;
    public final String codec;

    public AudioParams(int sampleRate, int channels, String codec) {
        this.sampleRate = sampleRate;
        this.channels = channels;
        this.codec = codec;
    }
}
