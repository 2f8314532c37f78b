/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.framework;

import android.app.Application;

/** The SDK's base Application class. */
public class AApplication extends Application {
}
