/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2;

import io.agora.rtc2.internal.EncryptionConfig;

/** The engine with calls for one connection each. */
public abstract class RtcEngineEx extends RtcEngine {
    public abstract int enableEncryptionEx(boolean enabled, EncryptionConfig config, RtcConnection connection);

    public abstract int joinChannelEx(String token, RtcConnection connection, ChannelMediaOptions options, IRtcEngineEventHandler eventHandler);

    public abstract int leaveChannelEx(RtcConnection connection);
}
