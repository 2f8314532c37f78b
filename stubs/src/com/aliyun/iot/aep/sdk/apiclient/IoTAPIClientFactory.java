/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.apiclient;

public class IoTAPIClientFactory {
    public IoTAPIClientImpl getClient() {
        return IoTAPIClientImpl.getInstance();
    }
}
