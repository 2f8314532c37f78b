/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2.audio;

/** The audio format an observer asks for; the app asks for none. */
public class AudioParams {
}
