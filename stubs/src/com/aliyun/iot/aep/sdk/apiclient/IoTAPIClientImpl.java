/* Stand-in for the Aliyun IoT SDK (a cloud and sign-in service, not served on Maven Central): only the
 * members the app calls. The API gateway and its cloud are kept in memory: each account's bound devices. */
package com.aliyun.iot.aep.sdk.apiclient;

import com.aliyun.alink.linksdk.tools.IOTLog;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestPayload;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;
import com.aliyun.iot.aep.sdk.apiclient.tracker.Tracker;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class IoTAPIClientImpl {
    private static final String TAG = "IoTAPIClientImpl";
    private static final IoTAPIClientImpl INSTANCE = new IoTAPIClientImpl();
    private static final int DEVICE_ONLINE = 1;

    private final List<Tracker> trackers = new ArrayList<>();
    /** account -> iotId -> bound device */
    private final Map<String, Map<String, JSONObject>> bindings = new HashMap<>();
    private boolean inited;
    private int lastId;

    public static IoTAPIClientImpl getInstance() {
        return INSTANCE;
    }

    public synchronized void init() {
        inited = true;
    }

    public synchronized boolean hasInited() {
        return inited;
    }

    public synchronized void registerTracker(Tracker tracker) {
        trackers.add(tracker);
    }

    /** Answers through callback before returning; a client not yet initialised fails the request. */
    public void send(IoTRequest request, IoTCallback callback) {
        List<Tracker> seen;
        IoTRequestWrapper wrapper;
        synchronized (this) {
            seen = new ArrayList<>(trackers);
            Map<String, Object> params = request.getParams() == null ? Collections.emptyMap() : request.getParams();
            wrapper = new IoTRequestWrapper(request, new IoTRequestPayload(String.valueOf(++lastId), request.getAPIVersion(), params));
        }
        for (Tracker tracker : seen) {
            tracker.onSend(request);
        }
        IOTLog.d(TAG, "send " + request.getPath());
        if (!hasInited()) {
            Exception e = new IllegalStateException("IoTAPIClient is not initialised");
            for (Tracker tracker : seen) {
                tracker.onRawFailure(wrapper, e);
                tracker.onFailure(request, e);
            }
            callback.onFailure(request, e);
            return;
        }
        for (Tracker tracker : seen) {
            tracker.onRealSend(wrapper);
        }
        IoTResponse response;
        try {
            response = answer(wrapper);
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        for (Tracker tracker : seen) {
            tracker.onRawResponse(wrapper, response);
            tracker.onResponse(request, response);
        }
        callback.onResponse(request, response);
    }

    private synchronized IoTResponse answer(IoTRequestWrapper wrapper) throws JSONException {
        String id = wrapper.payload.getId();
        Map<String, Object> params = wrapper.payload.getParams();
        String account = LoginBusiness.isLogin() ? LoginBusiness.getLoginAdapter().getAccount() : null;
        if (account == null && "iotAuth".equals(wrapper.request.getAuthType())) {
            return new IoTResponse(id, 401, "identity not logged in", "请先登录", null);
        }
        Map<String, JSONObject> devices = bindings.computeIfAbsent(String.valueOf(account), k -> new LinkedHashMap<>());
        switch (String.valueOf(wrapper.request.getPath())) {
            case "/awss/time/window/user/bind": {
                String productKey = text(params.get("productKey"));
                String deviceName = text(params.get("deviceName"));
                if (productKey.isEmpty() || deviceName.isEmpty() || text(params.get("token")).isEmpty()) {
                    return new IoTResponse(id, 460, "productKey, deviceName and token are required", "参数错误", null);
                }
                // The iotId is a name-based UUID of productKey/deviceName with the dashes removed,
                // so binding the same device again, under any account, gives the same iotId; the
                // real cloud assigns iotIds itself.
                String iotId = UUID.nameUUIDFromBytes((productKey + "/" + deviceName).getBytes(StandardCharsets.UTF_8))
                        .toString().replace("-", "");
                // Each bound device is stored with status online, and nothing here ever changes
                // it, whereas the real cloud reports each device's actual connection status.
                JSONObject device = new JSONObject().put("iotId", iotId).put("productKey", productKey)
                        .put("deviceName", deviceName).put("status", DEVICE_ONLINE);
                devices.put(iotId, device);
                return new IoTResponse(id, 200, "success", "", new JSONObject().put("iotId", iotId));
            }
            case "/uc/listBindingByAccount": {
                int pageNo = Math.max(1, number(params.get("pageNo"), 1));
                int pageSize = Math.max(1, number(params.get("pageSize"), 20));
                List<JSONObject> all = new ArrayList<>(devices.values());
                JSONArray page = new JSONArray();
                for (int i = (pageNo - 1) * pageSize; i < Math.min(all.size(), pageNo * pageSize); i++) {
                    page.put(new JSONObject(all.get(i).toString()));
                }
                return new IoTResponse(id, 200, "success", "", new JSONObject().put("total", all.size())
                        .put("pageNo", pageNo).put("pageSize", pageSize).put("data", page));
            }
            case "/uc/getByAccountAndDev": {
                JSONObject device = devices.get(text(params.get("iotId")));
                return new IoTResponse(id, 200, "success", "", device == null ? null : new JSONObject(device.toString()));
            }
            default:
                return new IoTResponse(id, 404, "api not found: " + wrapper.request.getPath(), "接口不存在", null);
        }
    }

    private static String text(Object value) {
        return value == null ? "" : value.toString();
    }

    private static int number(Object value, int fallback) {
        return value instanceof Number ? ((Number) value).intValue() : fallback;
    }
}
