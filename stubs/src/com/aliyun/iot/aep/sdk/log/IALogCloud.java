/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.log;

public interface IALogCloud {
    void setLevel(byte level);

    void d(String tag, String msg);

    void i(String tag, String msg);

    void w(String tag, String msg);

    void e(String tag, String msg);

    void e(String tag, String msg, String extra);

    void e(String tag, String msg, Exception e);

    void d(String tag, String msg, boolean upload);

    void i(String tag, String msg, boolean upload);

    void w(String tag, String msg, boolean upload);

    void e(String tag, String msg, boolean upload);

    void e(String tag, String msg, String extra, boolean upload);

    void e(String tag, String msg, Exception e, boolean upload);

    void configCloudLog(String productKey, String deviceName, String deviceSecret, String env);
}
