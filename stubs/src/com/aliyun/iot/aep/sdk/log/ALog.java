/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.log;

import android.util.Log;

/** The SDK's cloud log: lines go to the installed IALogCloud, else to Logcat. */
public class ALog {
    private static IALogCloud logCloud;

    public static void setALogCloud(IALogCloud cloud) {
        logCloud = cloud;
    }

    public static void i(String tag, String msg) {
        IALogCloud cloud = logCloud;
        if (cloud != null) {
            cloud.i(tag, msg);
        } else {
            Log.i(tag, msg);
        }
    }
}
