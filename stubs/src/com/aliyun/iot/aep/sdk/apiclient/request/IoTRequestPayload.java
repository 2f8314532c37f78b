/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.apiclient.request;

import java.util.Map;

/** The body of a sent request: its id, API version and parameters. */
public class IoTRequestPayload {
    private final String id;
    private final String apiVer;
    private final Map<String, Object> params;

    public IoTRequestPayload(String id, String apiVer, Map<String, Object> params) {
        this.id = id;
        this.apiVer = apiVer;
        this.params = params;
    }

    public String getId() {
        return id;
    }

    public String getApiVer() {
        return apiVer;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
