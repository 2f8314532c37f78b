/* Stand-in for the Aliyun IoT SDK's application base class (the SDK is not served on Maven Central). */
package com.aliyun.iot.aep.sdk.framework;

import android.app.Application;

public class AApplication extends Application {
}
