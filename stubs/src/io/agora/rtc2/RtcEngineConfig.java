/* Stand-in for Agora RTC: io.agora.rtc:full-sdk is on Maven Central, but it is native code that the JVM cannot load. Only the members the app calls. */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public static class LogConfig {
        public int level;
        public String filePath;
        public int fileSizeInKB;
    }

    public String mAppId;
    public int mAreaCode;
    public Context mContext;
    public LogConfig mLogConfig;
}
