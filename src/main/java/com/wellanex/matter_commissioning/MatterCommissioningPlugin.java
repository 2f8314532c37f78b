/*
 * Connects a Flutter method channel to the hosting Android activity so that a commissioning
 * activity's result can be sent back to Dart. Attaching to the engine creates the channel and
 * makes this object its handler. Attaching to an activity stores the Activity and its binding and
 * registers this object for activity results. Calls that arrive while detached fail with
 * NO_ACTIVITY; any other call reports not implemented. A result for request code 1001 completes
 * the stored pending Result once and then clears it.
 */
package com.wellanex.matter_commissioning;

import android.app.Activity;
import android.content.Intent;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

import java.util.HashMap;
import java.util.Map;

public class MatterCommissioningPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware, PluginRegistry.ActivityResultListener {
    private static final String TAG = "CommissioningPlugin";
    private static final String CHANNEL = "wellanex/matter_commissioning";
    private static final int COMMISSION_DEVICE_REQUEST_CODE = 1001;

    private MethodChannel channel;
    private Activity activity;
    private ActivityPluginBinding activityBinding;

    // Store method result for async operations
    private MethodChannel.Result pendingResult;

    @Override
    public void onAttachedToEngine(FlutterPluginBinding flutterPluginBinding) {
        channel = new MethodChannel(flutterPluginBinding.getBinaryMessenger(), CHANNEL);
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        // This check runs first, so while no activity is attached even unknown methods get
        // NO_ACTIVITY instead of notImplemented.
        if (activity == null) {
            result.error("NO_ACTIVITY", "Plugin is not attached to an Activity", null);
            return;
        }
        result.notImplemented();
    }



    @Override
    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        // Returning false for other request codes leaves them to other listeners; true marks this
        // code as consumed even when no call is waiting.
        if (requestCode == COMMISSION_DEVICE_REQUEST_CODE) {
            if (pendingResult == null) return true;

            // RESULT_OK yields a success map, RESULT_CANCELED yields COMMISSION_CANCELLED, and any
            // other code, such as 5, yields COMMISSION_FAILED with "result code: 5" in its
            // message.
            if (resultCode == Activity.RESULT_OK) {
                Map<String, Object> map = new HashMap<>();
                map.put("success", true);
                map.put("message", "Device commissioned successfully");

                pendingResult.success(map);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                pendingResult.error("COMMISSION_CANCELLED", "User cancelled the commissioning process", null);
            } else {
                pendingResult.error("COMMISSION_FAILED", "Commissioning failed with result code: " + resultCode, null);
            }

            // Cleared after replying so a later result for the same request code cannot answer the
            // same Result again.
            pendingResult = null;
            return true;
        }
        return false;
    }

    /**
     * Puts the exception's message and simple class name in the map, and adds the cause's message
     * only when a cause exists; message values may be null.
     */
    private Map<String, Object> getErrorDetails(Exception e) {
        Map<String, Object> errorDetails = new HashMap<>();
        errorDetails.put("message", e.getMessage());
        errorDetails.put("type", e.getClass().getSimpleName());

        if (e.getCause() != null) {
            errorDetails.put("cause", e.getCause().getMessage());
        }

        return errorDetails;
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
        channel.setMethodCallHandler(null);
    }

    @Override
    public void onAttachedToActivity(ActivityPluginBinding binding) {
        this.activity = binding.getActivity();
        this.activityBinding = binding;
        binding.addActivityResultListener(this);
    }

    /**
     * A configuration change is treated as a full detach, and the reattach as a fresh attach, so
     * the listener moves to the new binding.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        // The null guard lets detach run repeatedly without dereferencing a binding that has
        // already been cleared.
        if (activityBinding != null) {
            activityBinding.removeActivityResultListener(this);
            activityBinding = null;
        }
        activity = null;
    }
}
