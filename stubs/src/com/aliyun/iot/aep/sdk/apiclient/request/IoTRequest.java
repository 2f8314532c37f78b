/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the members the app calls. */
package com.aliyun.iot.aep.sdk.apiclient.request;

import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;

import java.util.Map;

/** An API gateway request, made by IoTRequestBuilder. */
public class IoTRequest {
    private final Scheme scheme;
    private final String host;
    private final String path;
    private final String apiVersion;
    private final String authType;
    private final Map<String, Object> params;

    IoTRequest(Scheme scheme, String host, String path, String apiVersion, String authType, Map<String, Object> params) {
        this.scheme = scheme;
        this.host = host;
        this.path = path;
        this.apiVersion = apiVersion;
        this.authType = authType;
        this.params = params;
    }

    public Scheme getScheme() {
        return scheme;
    }

    public String getHost() {
        return host;
    }

    public String getPath() {
        return path;
    }

    public String getAPIVersion() {
        return apiVersion;
    }

    public String getAuthType() {
        return authType;
    }

    public Map<String, Object> getParams() {
        return params;
    }
}
