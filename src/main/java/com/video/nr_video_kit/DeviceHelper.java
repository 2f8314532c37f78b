/*
 * Bridges Flutter method-channel calls to the Aliyun IoT SDK for listing, checking and binding
 * devices, plus login and logout. Each request method builds an HTTPS request with IoT auth, sends
 * it asynchronously, and answers the MethodChannel.Result from the SDK callback, in most cases
 * with a JSON string built by fastjson. Device listing fetches pages recursively into one shared
 * list until the server-reported total is covered. On a 401 reply, each request handler writes to
 * the static log callback and logs the user out, then still answers the result as a failure. Apart
 * from that static callback, no state is kept between calls.
 */
package com.video.nr_video_kit;

import android.util.Log;

import com.alibaba.fastjson.JSON;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientFactory;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTCallback;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.emuns.Scheme;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestBuilder;
import com.aliyun.iot.aep.sdk.login.ILoginCallback;
import com.aliyun.iot.aep.sdk.login.ILogoutCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;

import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceHelper {
    private static final String TAG = "DeviceHelper";

    /**
     * Auth type set on each of the three requests this class sends.
     */
    private static final String IOT_AUTH = "iotAuth";

    // 设备查询接口
    private static final String REQUEST_DEVICE_LIST = "/uc/listBindingByAccount";

    // 绑定设备接口
    private static final String BIND_DEVICE_TIME_WINDOW = "/awss/time/window/user/bind";

    /**
     * Single-device lookup that checkDeviceBindStatus uses to read a bound device's status field.
     */
    private static final String CHECK_DEVICE_STATUS = "/uc/getByAccountAndDev";

    /**
     * Used only for the first list request; later pages take pageNo and pageSize from the server's
     * reply instead.
     */
    private static final int PAGE_SIZE = 100;
    private static final int PAGE_NO = 1;
    private static final int SUCCESS_CODE = 200;
    private static final int IDENTITY_EXPIRED = 401;

    /**
     * Sent to Dart by ordinal through getState, so Nil=0, Error=1, Offline=2 and Online=3;
     * reordering or inserting constants changes the numbers the Dart side receives.
     */
    enum BindState {
        Nil,
        Error,
        Offline,
        Online
    }

    public interface DeviceHelperCallback {
        void writeLog(int level, String logText);
    }

    /**
     * Must be set through setLogCallback before any request can get a 401 reply, because every
     * response handler calls writeLog on it directly.
     */
    private static DeviceHelperCallback callback;

    public static void setLogCallback(DeviceHelperCallback callback) {
        DeviceHelper.callback = callback;
    }

    /**
     * Starts the paged listing at page 1 with a fresh accumulator; the result is answered once,
     * after the last page or the first failed page.
     */
    public static void requestListByAccount(MethodChannel.Result result) {
        List<HashMap<String, Object>> iotList = new ArrayList<>();
        int pageNo = PAGE_NO;
        int pageSize = PAGE_SIZE;
        requestListForList(result, pageNo, pageSize, iotList);
    }

    /**
     * Does nothing when no one is logged in; success and failure are only logged, so callers get
     * no signal of the outcome.
     */
    public static void logout() {
        // logout
        if (LoginBusiness.isLogin()) {
            LoginBusiness.logout(new ILogoutCallback() {
                @Override
                public void onLogoutSuccess() {
                    Log.i("NRVideoKitPlugin", "onLogoutSuccess");
                }

                @Override
                public void onLogoutFailed(int code, String message) {
                    Log.i("NRVideoKitPlugin", "onLogoutFailed");
                }
            });
        }
    }

    /**
     * Fetches one page, appends its devices to iotArray, then either answers result or recurses
     * for the next page. iotArray is shared by every page of one listing, so a failure on a later
     * page still returns the devices already gathered, flagged success false.
     */
    public static void requestListForList(MethodChannel.Result result, int pageNo, int pageSize, List<HashMap<String, Object>> iotArray) {
        Map<String, Object> queryDeviceParams = new HashMap<>();
        queryDeviceParams.put("pageNo", pageNo);
        queryDeviceParams.put("pageSize", pageSize);

        IoTRequest queryDeviceRequest = new IoTRequestBuilder()
                .setScheme(Scheme.HTTPS)
                .setPath(REQUEST_DEVICE_LIST)
                .setApiVersion("1.0.8")
                .setAuthType(IOT_AUTH)
                .setParams(queryDeviceParams)
                .build();

        new IoTAPIClientFactory().getClient().send(queryDeviceRequest, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, Exception e) {
                Log.e(TAG, "requestListByAccount failure");
                // Transport failure: answers with whatever earlier pages gathered, marked
                // unsuccessful.
                result.success(getIotList(iotArray, false));
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                int code = response.getCode();
                // A 401 logs out but does not return; it then takes the non-200 branch below, so
                // the result is still answered exactly once.
                if (code == IDENTITY_EXPIRED) {
                    DeviceHelper.callback.writeLog(0, "video kit request list 401");
                    DeviceHelper.logout();
                }
                if (SUCCESS_CODE != code) {
                    String localMsg = response.getMessage();
                    String msg = response.getLocalizedMsg();
                    Log.e(TAG, "onResponse: " + code + localMsg);
                    result.success(getIotList(iotArray, false));
                    return;
                }

                Object object = response.getData();
                // A 200 reply with no data, or data that is not an object, counts as success with
                // the devices gathered so far.
                if (object == null) {
                    result.success(getIotList(iotArray, true));
                    return;
                }
                if (!(object instanceof JSONObject)) {
                    result.success(getIotList(iotArray, true));
                    return;
                }
                JSONObject jsonObject = (JSONObject) object;
                JSONArray jsonArray = jsonObject.optJSONArray("data");
                // These three come from the server reply, defaulting to 0 when a field is absent,
                // and drive the paging check below.
                int total = jsonObject.optInt("total");
                int pageNo = jsonObject.optInt("pageNo");
                int pageSize = jsonObject.optInt("pageSize");
                if (jsonArray == null) {
                    result.success(getIotList(iotArray, true));
                    return;
                }
                for (int i = 0; i < jsonArray.length(); i++) {
                    // Entries that are not objects are skipped instead of failing the page.
                    JSONObject devJsonObject = jsonArray.optJSONObject(i);
                    if (devJsonObject == null) {
                        continue;
                    }
                    HashMap<String, Object> devMap = JsonToMap(devJsonObject);
                    iotArray.add(devMap);
                }
                Log.d("panyue", "total:" + total + " pageNo:" + pageNo + " pageSize:" + pageSize);
                // Stops once pageSize*pageNo covers total: with total 250 and pageSize 100, page 1
                // (250>100) and page 2 (250>200) both recurse, and page 3 (250<=300) answers.
                if (total <= pageSize * pageNo) {
                    result.success(getIotList(iotArray, true));
                    return;
                }
                // The next page reuses the server-reported pageSize and the same accumulator.
                requestListForList(result, pageNo + 1, pageSize, iotArray);
            }
        });
    }

    /**
     * Answers with getState JSON holding a BindState ordinal and a message; the message is empty
     * for Online and Offline.
     */
    public static void checkDeviceBindStatus(HashMap<String, ?> arguments, MethodChannel.Result result) {
        Map<String, Object> statusParams = new HashMap<>();
        // Dart supplies the key as iotID while the request expects iotId; a missing argument puts
        // a null value into the params.
        statusParams.put("iotId", arguments.get("iotID"));
        IoTRequest sdkTestRequest = new IoTRequestBuilder()
                .setScheme(Scheme.HTTPS)
                .setPath(CHECK_DEVICE_STATUS)
                .setApiVersion("1.0.6")
                .setAuthType(IOT_AUTH)
                .setParams(statusParams)
                .build();
        new IoTAPIClientFactory().getClient().send(sdkTestRequest, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, Exception e) {
                result.success(getState(BindState.Error.ordinal(), "网络异常"));
                Log.e(TAG, "checkDeviceBindStatus failure");
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                int code = response.getCode();
                if (code == IDENTITY_EXPIRED) {
                    DeviceHelper.callback.writeLog(0, "video kit checkout device bind status 401");
                    DeviceHelper.logout();
                }
                if (SUCCESS_CODE != code) {
                    String msg = response.getLocalizedMsg();
                    // Every non-200 reply, 401 included, is reported as Error with the server's
                    // localized message.
                    result.success(getState(BindState.Error.ordinal(), msg));
                    return;
                }

                Object object = response.getData();
                // No device object, or no status field in it, is reported as Nil with the unbound
                // message rather than as an error.
                if (object == null || !(object instanceof JSONObject)) {
                    result.success(getState(BindState.Nil.ordinal(), "设备已解绑"));
                    return;
                }
                JSONObject devJsonObject = (JSONObject) object;
                if (!devJsonObject.has("status")) {
                    result.success(getState(BindState.Nil.ordinal(), "设备已解绑"));
                    return;
                }
                // Only ONLINE and OFFLINE map to Online and Offline. INACTIVATED, DISABLED and any
                // other value are reported as Error, each with its own message.
                int status = devJsonObject.optInt("status", 0);
                if (status == Status.ONLINE) {
                    result.success(getState(BindState.Online.ordinal(), ""));
                } else if (status == Status.OFFLINE) {
                    result.success(getState(BindState.Offline.ordinal(), ""));
                } else if (status == Status.INACTIVATED) {
                    result.success(getState(BindState.Error.ordinal(), "设备未激活"));
                } else if (status == Status.DISABLED) {
                    result.success(getState(BindState.Error.ordinal(), "设设备禁用"));
                } else {
                    result.success(getState(BindState.Error.ordinal(), "设备不在线！！"));
                }
            }
        });
    }

    /**
     * Answers false at once when no login adapter is registered, without trying to log in;
     * otherwise the login callback answers true or false, and the failure code and message are
     * dropped.
     */
    public static void login(String authCode, MethodChannel.Result result) {
        if (LoginBusiness.getLoginAdapter() == null) {
            result.success(false);
            return;
        }
        LoginBusiness.authCodeLogin(authCode, new ILoginCallback() {
            @Override
            public void onLoginSuccess() {
                result.success(true);
            }

            @Override
            public void onLoginFailed(int i, String s) {
                result.success(false);
            }
        });
    }

    /**
     * Params are forwarded unchanged; the getBindDevice answer has success true only for a 200
     * reply whose data object contains iotId.
     */
    public static void bindDeviceWithTimeWindow(Map<String, Object> params, MethodChannel.Result result) {
        IoTRequest request = new IoTRequestBuilder()
                .setScheme(Scheme.HTTPS)
                .setPath(BIND_DEVICE_TIME_WINDOW)
                .setApiVersion("1.0.8")
                .setParams(params)
                .setAuthType(IOT_AUTH)
                .build();

        new IoTAPIClientFactory().getClient().send(request, new IoTCallback() {
            @Override
            public void onFailure(IoTRequest request, Exception e) {
                result.success(getBindDevice("", false, "网络请求失败"));
                Log.e(TAG, "bindDeviceWithTimeWindow failure");
            }

            @Override
            public void onResponse(IoTRequest request, IoTResponse response) {
                // A 401 logs out and then falls to the else branch, so it is answered as a failure
                // with the server message.
                if (response.getCode() == IDENTITY_EXPIRED) {
                    DeviceHelper.callback.writeLog(0, "video kit bind device 401 thb");
                    DeviceHelper.logout();
                }
                if (response.getCode() == SUCCESS_CODE) {
                    Object obj = response.getData();
                    if (obj == null || !(obj instanceof JSONObject)) {
                        result.success(getBindDevice("", false, response.getMessage()));
                        return;
                    }
                    JSONObject jsonObject = (JSONObject) obj;
                    if (!jsonObject.has("iotId")) {
                        result.success(getBindDevice("", false, response.getMessage()));
                        return;
                    }
                    String iotId = jsonObject.optString("iotId", "");
                    result.success(getBindDevice(iotId, true, ""));
                } else {
                    result.success(getBindDevice("", false, response.getMessage()));
                }
            }
        });
    }

    /**
     * success carries the flag, and array is added only when non-empty, so Dart must read a
     * missing array as no devices.
     */
    public static String getIotList(List array, boolean result) {
        Map<String, Object> dic = new HashMap<>();
        dic.put("success", result);
        if (!array.isEmpty()) {
            dic.put("array", array);
        }
        return JSON.toJSONString(dic);
    }

    /**
     * Copies only top-level entries; nested JSONObject and JSONArray values go into the map as
     * they are.
     */
    public static HashMap<String, Object> JsonToMap(JSONObject jsonObject) {
        HashMap<String, Object> map = new HashMap<>();
        Iterator<String> keysItr = jsonObject.keys();
        while (keysItr.hasNext()) {
            String key = keysItr.next();
            Object value = null;
            try {
                value = jsonObject.get(key);
            } catch (JSONException e) {
                throw new RuntimeException(e);
            }
            map.put(key, value);
        }
        return map;
    }

    /**
     * Both keys are always present; state is a BindState ordinal and error is a display message,
     * possibly empty.
     */
    public static String getState(int state, String error) {
        Map<String, Object> dic = new HashMap<>();
        dic.put("state", state);
        dic.put("error", error);
        return JSON.toJSONString(dic);
    }

    /**
     * All three keys are always present; failure paths pass an empty iotId and success paths an
     * empty error.
     */
    public static String getBindDevice(String iotId, boolean success, String error) {
        Map<String, Object> dic = new HashMap<>();
        dic.put("success", success);
        dic.put("iotId", iotId);
        dic.put("error", error);
        return JSON.toJSONString(dic);
    }
}
