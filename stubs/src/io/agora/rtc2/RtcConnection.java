/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2;

/** One connection of the engine: a channel and the local user's id in it. */
public class RtcConnection {
    public String channelId;
    public int localUid;
}
