/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.apiclient.request;

/** A request as the API client sends it: the request and the payload put on the wire. */
public class IoTRequestWrapper {
    public final IoTRequest request;
    public final IoTRequestPayload payload;

    public IoTRequestWrapper(IoTRequest request, IoTRequestPayload payload) {
        this.request = request;
        this.payload = payload;
    }
}
