/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import io.agora.rtc2.internal.EncryptionConfig;
import io.agora.rtc2.video.IVideoFrameObserver;

import java.util.HashMap;
import java.util.Map;

/**
 * Keeps the engine's settings and its connections. No server is reached and no remote user joins:
 * joining connects at once, and a session's statistics count its time, the local user and the
 * app's memory; no media flows.
 */
class RtcEngineImpl extends RtcEngineEx {
    private static final class Session {
        final IRtcEngineEventHandler handler;
        final long joinedAt = SystemClock.elapsedRealtime();
        int connectTimeMs;

        Session(IRtcEngineEventHandler handler) {
            this.handler = handler;
        }
    }

    /**
     * This stub posts every event to the main looper, whereas the Agora SDK calls the event
     * handler on its own thread, not the UI thread.
     */
    private final Handler callbacks = new Handler(Looper.getMainLooper());
    private final RtcEngineConfig config;
    private final Map<String, Session> sessions = new HashMap<>();
    private final Map<String, EncryptionConfig> encryption = new HashMap<>();
    private boolean videoEnabled;
    private boolean audioEnabled;
    private boolean localAudioEnabled = true;
    private IVideoFrameObserver videoFrameObserver;
    private IAudioFrameObserver audioFrameObserver;
    private int[] recordingAudioFrameParameters;

    RtcEngineImpl(RtcEngineConfig config) {
        this.config = config;
    }

    private static String key(RtcConnection connection) {
        return connection.channelId + "/" + connection.localUid;
    }

    @Override
    public int enableVideo() {
        videoEnabled = true;
        return 0;
    }

    @Override
    public int disableVideo() {
        videoEnabled = false;
        return 0;
    }

    @Override
    public int enableAudio() {
        audioEnabled = true;
        return 0;
    }

    @Override
    public int disableAudio() {
        audioEnabled = false;
        return 0;
    }

    @Override
    public int enableLocalAudio(boolean enabled) {
        localAudioEnabled = enabled;
        return 0;
    }

    @Override
    public int registerVideoFrameObserver(IVideoFrameObserver observer) {
        // This observer, like the audio one below, is only kept: no frame ever reaches it here,
        // while the Agora SDK calls it for captured and rendered frames.
        videoFrameObserver = observer;
        return 0;
    }

    @Override
    public int registerAudioFrameObserver(IAudioFrameObserver observer) {
        audioFrameObserver = observer;
        return 0;
    }

    @Override
    public int setRecordingAudioFrameParameters(int sampleRate, int channel, int mode, int samplesPerCall) {
        recordingAudioFrameParameters = new int[]{sampleRate, channel, mode, samplesPerCall};
        return 0;
    }

    @Override
    public int enableEncryptionEx(boolean enabled, EncryptionConfig encryptionConfig, RtcConnection connection) {
        if (enabled) {
            encryption.put(key(connection), encryptionConfig);
        } else {
            encryption.remove(key(connection));
        }
        return 0;
    }

    @Override
    public int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler) {
        String channel = connection.channelId;
        int uid = connection.localUid;
        Session session = new Session(eventHandler);
        sessions.put(key(connection), session);
        callbacks.post(() -> {
            eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTING, Constants.CONNECTION_CHANGED_CONNECTING);
            session.connectTimeMs = (int) (SystemClock.elapsedRealtime() - session.joinedAt);
            eventHandler.onConnectionStateChanged(Constants.CONNECTION_STATE_CONNECTED, Constants.CONNECTION_CHANGED_JOIN_SUCCESS);
            eventHandler.onJoinChannelSuccess(channel, uid, session.connectTimeMs);
        });
        return 0;
    }

    /** Leaving a channel the connection is not in does nothing. */
    @Override
    public int leaveChannelEx(RtcConnection connection) {
        Session session = sessions.remove(key(connection));
        encryption.remove(key(connection));
        if (session == null) {
            return 0;
        }
        callbacks.post(() -> {
            IRtcEngineEventHandler.RtcStats stats = new IRtcEngineEventHandler.RtcStats();
            stats.totalDuration = (int) ((SystemClock.elapsedRealtime() - session.joinedAt) / 1000);
            stats.users = 1;
            stats.connectTimeMs = session.connectTimeMs;
            Runtime runtime = Runtime.getRuntime();
            long used = runtime.totalMemory() - runtime.freeMemory();
            stats.memoryAppUsageInKbytes = (int) (used / 1024);
            stats.memoryAppUsageRatio = (double) used / runtime.maxMemory();
            session.handler.onConnectionStateChanged(Constants.CONNECTION_STATE_DISCONNECTED, Constants.CONNECTION_CHANGED_LEAVE_CHANNEL);
            session.handler.onLeaveChannel(stats);
        });
        return 0;
    }

    void release() {
        callbacks.removeCallbacksAndMessages(null);
        sessions.clear();
    }
}
