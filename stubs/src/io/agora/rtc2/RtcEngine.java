/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2;

import io.agora.rtc2.video.IVideoFrameObserver;

/** The engine; one instance at a time, from create until destroy. */
public abstract class RtcEngine {
    private static RtcEngineImpl instance;

    public static synchronized RtcEngine create(RtcEngineConfig config) throws Exception {
        if (instance == null) {
            instance = new RtcEngineImpl(config);
        }
        return instance;
    }

    /** Releases the engine; callbacks not yet delivered are dropped. */
    public static synchronized void destroy() {
        if (instance != null) {
            instance.release();
            instance = null;
        }
    }

    public abstract int enableVideo();

    public abstract int disableVideo();

    public abstract int enableAudio();

    public abstract int disableAudio();

    public abstract int enableLocalAudio(boolean enabled);

    public abstract int registerVideoFrameObserver(IVideoFrameObserver observer);

    public abstract int registerAudioFrameObserver(IAudioFrameObserver observer);

    public abstract int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall);
}
