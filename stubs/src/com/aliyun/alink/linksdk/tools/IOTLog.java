/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.alink.linksdk.tools;

import android.util.Log;

import com.aliyun.alink.linksdk.tools.log.ILogDispatcher;

/** The SDK's log lines go to the installed dispatcher, else to Logcat. */
public class IOTLog {
    private static ILogDispatcher dispatcher;

    public static void setLogDispatcher(ILogDispatcher logDispatcher) {
        dispatcher = logDispatcher;
    }

    public static void d(String tag, String msg) {
        log(Log.DEBUG, tag, msg);
    }

    private static void log(int level, String tag, String msg) {
        ILogDispatcher d = dispatcher;
        if (d != null) {
            d.log(level, tag, msg);
        } else {
            Log.println(level, tag, msg);
        }
    }
}
