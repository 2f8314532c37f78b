/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2;

public class Constants {
    public static final int CLIENT_ROLE_BROADCASTER = 1;
    public static final int CHANNEL_PROFILE_LIVE_BROADCASTING = 1;

    public static final int CONNECTION_STATE_DISCONNECTED = 1;
    public static final int CONNECTION_STATE_CONNECTING = 2;
    public static final int CONNECTION_STATE_CONNECTED = 3;
    public static final int CONNECTION_CHANGED_CONNECTING = 0;
    public static final int CONNECTION_CHANGED_JOIN_SUCCESS = 1;
    public static final int CONNECTION_CHANGED_LEAVE_CHANNEL = 5;

    public enum LogLevel {
        LOG_LEVEL_ERROR(4);

        private final int value;

        LogLevel(int value) {
            this.value = value;
        }

        public static int getValue(LogLevel level) {
            return level.value;
        }
    }
}
