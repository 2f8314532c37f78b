/*
 * Bridges a Flutter method channel named "nr_video_kit" to native IoT account, device-binding and
 * live-video code. onAttachedToEngine sets up the channel, the texture registry, the application
 * context and a main-thread handler. onMethodCall then dispatches each call by name to
 * DeviceHelper, LoginBusiness, IoTSmart or the current video player. The host app must call
 * setLogCallback and setApplication before either SDK init call, because initAliSDK reads both
 * statics. One player at a time lives in mVideoPlayer, while the static live player and intercom
 * are created once and reused. Players send events back through postMethod, which posts channel
 * invocations to the main looper.
 */
package com.video.nr_video_kit;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Size;

import com.alibaba.fastjson.JSON;
import com.aliyun.alink.linksdk.tools.ALog;
import com.aliyun.alink.linksdk.tools.IOTLog;
import com.aliyun.alink.linksdk.tools.log.ILogDispatcher;
import com.aliyun.iot.aep.sdk.IoTSmart;
import com.aliyun.iot.aep.sdk.apiclient.IoTAPIClientImpl;
import com.aliyun.iot.aep.sdk.apiclient.callback.IoTResponse;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequest;
import com.aliyun.iot.aep.sdk.apiclient.request.IoTRequestWrapper;
import com.aliyun.iot.aep.sdk.apiclient.tracker.Tracker;
import com.aliyun.iot.aep.sdk.framework.AApplication;
import com.aliyun.iot.aep.sdk.log.IALogCloud;
import com.aliyun.iot.aep.sdk.login.ILogoutCallback;
import com.aliyun.iot.aep.sdk.login.LoginBusiness;
import com.aliyun.iotx.linkvisual.media.LVMedia;
import com.aliyun.iotx.linkvisual.media.audio.AudioParams;
import com.aliyun.iotx.linkvisual.media.liveintercom.LVLiveIntercom;
import com.aliyun.iotx.linkvisual.media.player.LVLivePlayer;
import com.aliyun.iotx.linkvisual.media.utils.ILVLogCallback;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.view.TextureRegistry;

import java.util.HashMap;
import java.util.Map;

public class NRVideoKitPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler {
    /// The MethodChannel that will the communication between Flutter and native Android
    ///
    /// This local reference serves to register the plugin with the Flutter Engine and unregister it
    /// when the Flutter Engine is detached from the Activity
    private MethodChannel channel;
    /**
     * Each initPlayer or initAgoraPlayer call creates a new SurfaceTexture entry from this
     * registry, and that entry's id is what Dart receives to show the video.
     */
    private TextureRegistry textureRegistry;
    /**
     * The application context from the binding, not an Activity; it is passed into every player
     * constructor and into the live player and intercom.
     */
    private Context context;
    /**
     * The single active player: each init call disposes and replaces it, destoryPlayer disposes
     * and clears it, and every call whose name starts with "video_kit" goes to it.
     */
    private NRBaseVideoPlayer mVideoPlayer;
    /**
     * Static so the host can set it before any plugin instance exists; writeAliSdkLog and
     * initAliSDK both read it.
     */
    private static NRVideoKitPluginCallback callback;
    /**
     * Handed to IoTSmart.init, so it must be set through setApplication before an init call
     * arrives.
     */
    private static AApplication application;

    /**
     * Host-supplied hooks: getAppEnv decides SDK debug mode in initAliSDK, and writeLog receives
     * every forwarded SDK and DeviceHelper log line.
     */
    public interface NRVideoKitPluginCallback {
        String getAppEnv();

        void writeLog(int level, String logText);
    }

    /**
     * Prepended to every line routed through writeAliSdkLog, so SDK output can be told apart from
     * other host log lines.
     */
    private static final String ALI_SDK_LOG_PREFIX = "[ALI_SDK] ";

    /**
     * Created on the first initPlayer and kept as a static; every NRVideoPlayer built here gets
     * this same instance and the same intercom.
     */
    private static LVLivePlayer mLivePlayer;
    private static LVLiveIntercom mLiveIntercom;

    /**
     * Stays null until onAttachedToEngine runs, so postMethod depends on the plugin being attached
     * first.
     */
    private Handler handler;

    static {
        // Loads the native library once, when the class is first initialized, before any instance
        // or static method runs.
        System.loadLibrary("ldc-lib");
    }

    /**
     * Stores the callback and also routes DeviceHelper's own logs into the same writeLog, so one
     * call wires up both log paths.
     */
    public static void setLogCallback(NRVideoKitPluginCallback callback) {
        NRVideoKitPlugin.callback = callback;
        DeviceHelper.setLogCallback((level, msg) -> callback.writeLog(level, msg));
    }

    public static void setApplication(AApplication application) {
        NRVideoKitPlugin.application = application;
    }

    /**
     * Every dispatcher below passes level 0. When no callback is set, the line goes to Logcat at
     * error level instead.
     */
    private void writeAliSdkLog(int level, String logText) {
        String msg = ALI_SDK_LOG_PREFIX + logText;

        if (callback == null) {
            Log.e("NRVideoKitPlugin call back error", msg);
        } else {
            callback.writeLog(level, msg);
        }
    }

    /**
     * Installs log sinks in three groups: dispatchers for IOTLog, ALog and LVMedia; the cloud-log
     * interface; and an API request tracker. It runs at the end of initAliSDK, after
     * IoTSmart.init, so the hasInited check reflects that init.
     */
    private void hookAliLog() {
        {
            IOTLog.setLogDispatcher(new ILogDispatcher() {
                @Override
                public void log(int i, String s, String s1) {
                    writeAliSdkLog(0, "LV: " + s + s1);
                }

                @Override
                public void log(int i, String s, byte[] bytes) {
                    // The byte[] variant drops the bytes and logs only the text argument.
                    writeAliSdkLog(0, "LV: " + s);
                }
            });
            ALog.setLogDispatcher(new ILogDispatcher() {
                @Override
                public void log(int i, String s, String s1) {
                    writeAliSdkLog(0, "LV: " + s + s1);
                }

                @Override
                public void log(int i, String s, byte[] bytes) {
                    writeAliSdkLog(0, "LV: " + s);
                }
            });
            LVMedia.getInstance().setLogCallback(new ILVLogCallback() {
                @Override
                public void onLogCallback(byte b, String s) {
                    writeAliSdkLog(0, "LV: " + s);
                }
            });
        }

        {
            // Every level method forwards at level 0 with its arguments concatenated and no
            // separator, so e("tag","msg",true) writes "tagmsgtrue". setLevel does nothing, so
            // nothing is filtered here.
            com.aliyun.iot.aep.sdk.log.ALog.setALogCloud(new IALogCloud() {
                @Override
                public void setLevel(byte b) {

                }

                @Override
                public void d(String s, String s1) {
                    writeAliSdkLog(0, s + s1);
                }

                @Override
                public void i(String s, String s1) {
                    writeAliSdkLog(0, s + s1);
                }

                @Override
                public void w(String s, String s1) {
                    writeAliSdkLog(0, s + s1);
                }

                @Override
                public void e(String s, String s1) {
                    writeAliSdkLog(0, s + s1);
                }

                @Override
                public void e(String s, String s1, String s2) {
                    writeAliSdkLog(0, s + s1 + s2);
                }

                @Override
                public void e(String s, String s1, Exception e) {
                    writeAliSdkLog(0, s + s1 + e.getMessage());
                }

                @Override
                public void d(String s, String s1, boolean b) {
                    writeAliSdkLog(0, s + s1 + b);
                }

                @Override
                public void i(String s, String s1, boolean b) {
                    writeAliSdkLog(0, s + s1 + b);
                }

                @Override
                public void w(String s, String s1, boolean b) {
                    writeAliSdkLog(0, s + s1 + b);
                }

                @Override
                public void e(String s, String s1, boolean b) {
                    writeAliSdkLog(0, s + s1 + b);
                }

                @Override
                public void e(String s, String s1, String s2, boolean b) {
                    writeAliSdkLog(0, s + s1 + s2 + b);
                }

                @Override
                public void e(String s, String s1, Exception e, boolean b) {
                    writeAliSdkLog(0, s + s1 + e.getMessage() + b);
                }

                @Override
                public void configCloudLog(String s, String s1, String s2, String s3) {
                    writeAliSdkLog(0, s + s1 + s2 + s3);
                }
            });
        }

        {
            // The tracker is registered only when the API client has already been initialized;
            // otherwise no request or response logging is installed.
            if (IoTAPIClientImpl.getInstance().hasInited()) {
                IoTAPIClientImpl.getInstance().registerTracker(new Tracker() {
                    // TAG is joined directly to the event name, producing for example
                    // "APIGatewaySDKDelegate$TrackeronSend:" followed by a CRLF and the dump.
                    final String TAG = "APIGatewaySDKDelegate$Tracker";

                    @Override
                    public void onSend(IoTRequest ioTRequest) {
                        writeAliSdkLog(0, TAG + "onSend:\r\n" + toString(ioTRequest));
                    }

                    @Override
                    public void onRealSend(IoTRequestWrapper ioTRequestWrapper) {

                        writeAliSdkLog(0, TAG + "onRealSend:\r\n" + toString(ioTRequestWrapper));
                    }

                    @Override
                    public void onRawFailure(IoTRequestWrapper ioTRequestWrapper, Exception e) {

                        writeAliSdkLog(0, TAG + "onRawFailure:\r\n" + toString(ioTRequestWrapper) + "ERROR-MESSAGE:" + e.getMessage());
                    }

                    @Override
                    public void onFailure(IoTRequest ioTRequest, Exception e) {

                        writeAliSdkLog(0, TAG + "onFailure:\r\n" + toString(ioTRequest) + "ERROR-MESSAGE:" + e.getMessage());
                    }

                    @Override
                    public void onRawResponse(IoTRequestWrapper ioTRequestWrapper, IoTResponse ioTResponse) {

                        writeAliSdkLog(0, TAG + "onRawResponse:\r\n" + toString(ioTRequestWrapper) + toString(ioTResponse));
                    }

                    @Override
                    public void onResponse(IoTRequest ioTRequest, IoTResponse ioTResponse) {

                        writeAliSdkLog(0, TAG + "onResponse:\r\n" + toString(ioTRequest) + toString(ioTResponse));
                    }

                    // Builds a CRLF-separated dump. A null host prints as empty, and params are
                    // serialized to JSON with fastjson, or printed empty when null.
                    private String toString(IoTRequest request) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Request:\r\n")
                                .append("url:")
                                .append(request.getScheme())
                                .append("://")
                                .append(request.getHost() == null ? "" : request.getHost())
                                .append(request.getPath())
                                .append("\r\n")
                                .append("apiVersion:")
                                .append(request.getAPIVersion())
                                .append("\r\n")
                                .append("params:")
                                .append(request.getParams() != null ? JSON.toJSONString(request.getParams()) : "")
                                .append("\r\n");

                        return stringBuilder.toString();
                    }

                    // Same layout as the IoTRequest form, plus the payload id and the whole
                    // payload as JSON. The host check uses TextUtils.isEmpty, so both null and ""
                    // print nothing.
                    private String toString(IoTRequestWrapper ioTRequestWrapper) {
                        StringBuilder stringBuilder = new StringBuilder();
                        IoTRequest request = ioTRequestWrapper.request;
                        stringBuilder.append("Request:\r\n")
                                .append("id:")
                                .append(ioTRequestWrapper.payload.getId())
                                .append("\r\n")
                                .append("url:")
                                .append(request.getScheme())
                                .append("://")
                                .append(TextUtils.isEmpty(ioTRequestWrapper.request.getHost()) ? "" : ioTRequestWrapper.request.getHost())
                                .append(request.getPath())
                                .append("\r\n")
                                .append("apiVersion:")
                                .append(request.getAPIVersion())
                                .append("\r\n")
                                .append("params:")
                                .append(request.getParams() != null ? JSON.toJSONString(request.getParams()) : "")
                                .append("\r\n")
                                .append("payload:")
                                .append(JSON.toJSONString(ioTRequestWrapper.payload))
                                .append("\r\n");

                        return stringBuilder.toString();
                    }


                    // A null data field prints as empty; otherwise its toString output is used.
                    private String toString(IoTResponse response) {
                        StringBuilder stringBuilder = new StringBuilder();
                        stringBuilder.append("Response:\r\n")
                                .append("id:")
                                .append(response.getId())
                                .append("\r\n")
                                .append("code:")
                                .append(response.getCode())
                                .append("\r\n")
                                .append("message:")
                                .append(response.getMessage())
                                .append("\r\n")
                                .append("localizedMsg:")
                                .append(response.getLocalizedMsg())
                                .append("\r\n")
                                .append("data:")
                                .append(response.getData() == null ? "" : response.getData().toString())
                                .append("\r\n");

                        return stringBuilder.toString();
                    }
                });
            }
        }
    }

    /**
     * Requires setLogCallback and setApplication to have been called first. getAppEnv is
     * dereferenced and the application is passed to IoTSmart.init. Region type is 1 for mainland
     * China and 0 otherwise. Debug is on only when the env is exactly "develop".
     */
    private void initAliSDK(String appKey, String appSecurity, boolean isMainlandChina, IoTSmart.Country country, MethodChannel.Result result) {
        // This is the first dereference of the static callback, so a missing setLogCallback
        // surfaces here before any SDK setup.
        String appEnv = NRVideoKitPlugin.callback.getAppEnv();
        // 初始化App SDK
        IoTSmart.InitConfig config = new IoTSmart.InitConfig()
                .setRegionType(isMainlandChina ? 1 : 0)
                .setDebug(appEnv.equals("develop"));
        // Only the global path sets a country, and setCountry's completion answers the Flutter
        // call through result::success. The mainland path passes a null country and result and
        // answers from onMethodCall instead.
        if (!isMainlandChina) {
            IoTSmart.setCountry(country, result::success);
        }

        // The key and secret travel in their own config object, which is attached to the init
        // config before IoTSmart.init.
        IoTSmart.AppKeyConfig appKeyConfig = new IoTSmart.AppKeyConfig();
        appKeyConfig.appKey = appKey;
        appKeyConfig.appSecret = appSecurity;
        config.setAppKeyConfig(appKeyConfig);
        // 初始化SDK
        IoTSmart.init(application, config);
        // Hooks are installed after init, so SDK output produced during init itself does not pass
        // through writeAliSdkLog.
        hookAliLog();
    }

    @Override
    public void onAttachedToEngine(FlutterPlugin.FlutterPluginBinding flutterPluginBinding) {
        // The channel name has to match the one used on the Dart side, or calls never arrive here.
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), "nr_video_kit");
        channel.setMethodCallHandler(this);
        textureRegistry = flutterPluginBinding.getTextureRegistry();
        context = flutterPluginBinding.getApplicationContext();

        // Bound to the main looper so that postMethod can hand channel invocations to the platform
        // thread from wherever the player calls it.
        handler = new Handler(Looper.getMainLooper());
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        switch (call.method) {
            case "loginIMSAccountService":
                // Arguments arrive as a map; only "authCode" is read, and DeviceHelper sends the
                // reply.
                DeviceHelper.login((String) ((Map<String, Object>) call.arguments).get("authCode"), result);
                break;
            case "isLoginIMSAccountService":
                result.success(LoginBusiness.isLogin());
                break;
            case "unLoginIMSAccountService":
                // Both outcomes answer null, so Dart gets the same reply either way; only the
                // Logcat line differs.
                LoginBusiness.logout(new ILogoutCallback() {
                    @Override
                    public void onLogoutSuccess() {
                        Log.i("NRVideoKitPlugin", "onLogoutSuccess");
                        result.success(null);
                    }

                    @Override
                    public void onLogoutFailed(int i, String s) {
                        Log.i("NRVideoKitPlugin", "onLogoutFailed");
                        result.success(null);
                    }
                });
                break;
            case "requestIotList":
                DeviceHelper.requestListByAccount(result);
                break;
            case "checkDeviceBindStatus":
                // An unchecked cast: the arguments must be a map of strings, or a
                // ClassCastException escapes onMethodCall.
                @SuppressWarnings("unchecked") HashMap<String, String> params = (HashMap<String, String>) call.arguments;
                DeviceHelper.checkDeviceBindStatus(params, result);
                break;
            case "bindDeviceWithToken":
                // The raw map is passed through unchanged, and DeviceHelper reads the keys it
                // needs and replies.
                DeviceHelper.bindDeviceWithTimeWindow((Map) call.arguments, result);
                break;
            case "getShortRegionId":
                result.success(IoTSmart.getShortRegionId());
                break;
            case "initPlayer": {
                Map<String, Object> params1 = call.arguments();
                String iotId = (String) params1.get("iotId");
                // Each call makes a fresh texture entry whose id becomes the reply, so Dart can
                // bind a Texture widget to the frames the player draws into it.
                TextureRegistry.SurfaceTextureEntry textureEntry = textureRegistry.createSurfaceTexture();
                SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
                // The size is fixed at 1280x720; the same values set the buffer size and form the
                // Size given to the player.
                int width = 1280;
                int height = 720;

                surfaceTexture.setDefaultBufferSize(width, height);

                // Created lazily on the first call and reused afterwards, so repeated initPlayer
                // calls share one live player and one intercom.
                if (mLivePlayer == null) {
                    mLivePlayer = new LVLivePlayer(context);
                }

                if (mLiveIntercom == null) {
                    // The intercom is built with the AUDIOPARAM_MONO_16K_AAC_LC preset from
                    // AudioParams.
                    mLiveIntercom = new LVLiveIntercom(context, AudioParams.AUDIOPARAM_MONO_16K_AAC_LC);
                }

                // This replaces mVideoPlayer, disposing the previous one. Only the most recently
                // created player receives video_kit calls and destoryPlayer.
                if (mVideoPlayer != null) {
                    mVideoPlayer.dispose();
                }
                // The player's event callback forwards to postMethod, so its events reach Dart as
                // "video_kit#native#<name>".
                mVideoPlayer = new NRVideoPlayer(context, iotId, mLivePlayer, mLiveIntercom, textureEntry, surfaceTexture, new Size(width, height), (name, arg) -> postMethod(name, arg));
                result.success(textureEntry.id());

                break;
            }
            case "destoryPlayer":
                // Replies true whether or not a player existed, so repeated calls are harmless.
                if (mVideoPlayer != null) {
                    mVideoPlayer.dispose();
                    mVideoPlayer = null;
                }
                result.success(true);
                break;

            case "initAliSDK":
                try {
                    Map<String, Object> params2 = (Map<String, Object>) call.arguments;
                    // The mainland path passes a null country and result, so the reply is sent
                    // here once init returns. Any exception, such as one from reading the env,
                    // becomes an error reply instead.
                    initAliSDK((String) params2.get("appKey"), (String) params2.get("appSecurity"), true, null, null);

                    result.success(true);
                } catch (Exception e) {
                    Log.e("NRVideoKitPlugin", "initAliSDK error", e);
                    result.error("initAliSDK error", e.getMessage(), null);
                }
                break;
            case "initGlobalAliSDK": {
                Map<String, Object> params3 = (Map<String, Object>) call.arguments;
                IoTSmart.Country country = new IoTSmart.Country();
                // Each country field is copied from the map as a String; a missing key leaves that
                // field null.
                country.areaName = (String) params3.get("areaName");
                country.code = (String) params3.get("code");
                country.pinyin = (String) params3.get("pinyin");
                country.isoCode = (String) params3.get("isoCode");
                country.domainAbbreviation = (String) params3.get("domainAbbreviation");
                // The reply for this path comes only from setCountry's completion callback inside
                // initAliSDK.
                initAliSDK((String) params3.get("appKey"), (String) params3.get("appSecurity"), false, country, result);
                break;
            }
            case "initAgoraPlayer": {
                Map<String, Object> params4 = (Map<String, Object>) call.arguments;
                String appId = (String) params4.get("appId");
                // areaCode is unboxed straight to int, so the argument must arrive as an Integer.
                int areaCode = (int) params4.get("areaCode");
                TextureRegistry.SurfaceTextureEntry textureEntry = textureRegistry.createSurfaceTexture();
                SurfaceTexture surfaceTexture = textureEntry.surfaceTexture();
                int width = 1280;
                int height = 720;

                surfaceTexture.setDefaultBufferSize(width, height);

                // Like initPlayer, this creates its own 1280x720 texture and replaces (and
                // disposes) the current player.
                if (mVideoPlayer != null) {
                    mVideoPlayer.dispose();
                }
                // Unlike NRVideoPlayer, this player is built from appId and areaCode and does not
                // receive the shared live player or intercom.
                mVideoPlayer = new SWVideoPlayer(context, appId, areaCode, textureEntry, surfaceTexture, new Size(width, height), (name, arg) -> postMethod(name, arg));
                result.success(textureEntry.id());

                break;
            }
            default:
                // Any method with this prefix is handed to the current player, which sends the
                // reply itself; without a player the call answers an error.
                if (call.method.startsWith("video_kit")) {
                    if (mVideoPlayer != null) {
                        mVideoPlayer.onMethodCall(call, result);
                    } else {
                        result.error("NO_PLAYER", "initPlayer or initAgoraPlayer has not created a player", null);
                    }
                } else {
                    result.notImplemented();
                }
                break;
        }
    }

    @Override
    public void onDetachedFromEngine(FlutterPlugin.FlutterPluginBinding binding) {
        // Only the call handler is cleared; mVideoPlayer, the static player and intercom, and any
        // texture entries are not touched here.
        channel.setMethodCallHandler(null);
    }

    /**
     * Every event name gets the prefix "video_kit#native#"; for example "x" is sent as
     * "video_kit#native#x", with arg as the payload.
     */
    public void postMethod(String eventName, Object arg) {
        // Channel calls are delivered on the main thread
        handler.post(() -> channel.invokeMethod("video_kit#native#" + eventName, arg));
    }
}
