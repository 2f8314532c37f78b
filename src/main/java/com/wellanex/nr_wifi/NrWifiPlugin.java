/*
 * Bridges the Flutter method channel "nr_wifi" to an NrWifiDelegate that does the Wi-Fi work.
 * Attaching to the engine installs the channel handler. Each activity attach builds a fresh
 * delegate from that activity and the WifiManager, makes it the permission-result listener, and
 * registers its network receiver for network-state and connectivity broadcasts. Calls are routed
 * by method name to the delegate and are refused while no activity or delegate is present. Every
 * activity detach, including one for a config change, unregisters the receiver, drops the delegate
 * and clears the static activity.
 */
package com.wellanex.nr_wifi;

import android.app.Activity;
import android.content.Context;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.util.Log;

import androidx.annotation.NonNull;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.activity.ActivityAware;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

public class NrWifiPlugin implements FlutterPlugin, MethodChannel.MethodCallHandler, ActivityAware {

    /**
     * Static, so every instance of this class shares it, and a detach on any instance sets it to
     * null.
     */
    static Activity activity;
    private static String tag = "NrWifiPlugin";
    private MethodChannel channel;
    private NrWifiDelegate delegate;


    @Override
    public void onAttachedToActivity(@NonNull ActivityPluginBinding binding) {
        activity = binding.getActivity();
        // The service is fetched from the application context rather than the activity, so the
        // manager is not bound to this activity instance.
        WifiManager manager = (WifiManager) binding.getActivity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        delegate = new NrWifiDelegate(activity, manager);
        binding.addRequestPermissionsResultListener(delegate);
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        intentFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
        // The flag stops the same receiver from being registered twice; it becomes true only after
        // registerReceiver returns and false only after a successful unregister.
        if (!delegate.networkReceiver.isRegistered.get()) {
            activity.registerReceiver(delegate.networkReceiver, intentFilter);
            delegate.networkReceiver.isRegistered.set(true);
        }
    }

    /**
     * A config change recreates the activity: the receiver leaves the old one and a new delegate
     * and receiver come with the new one.
     */
    @Override
    public void onDetachedFromActivityForConfigChanges() {
        onDetachedFromActivity();
    }

    @Override
    public void onReattachedToActivityForConfigChanges(@NonNull ActivityPluginBinding binding) {
        onAttachedToActivity(binding);
    }

    @Override
    public void onDetachedFromActivity() {
        if (activity != null && delegate != null && delegate.networkReceiver != null) {
            if (delegate.networkReceiver.isRegistered.get()) {
                // If unregisterReceiver throws, the flag is left true and the catch only writes a
                // log line.
                try {
                    activity.unregisterReceiver(delegate.networkReceiver);
                    delegate.networkReceiver.isRegistered.set(false);
                } catch (IllegalArgumentException e) {
                    //This catches the situation where the receiver has already been unregistered
                    Log.i(tag, "Receiver not registered: " + delegate.networkReceiver.toString());
                }
            }
            if (delegate.networkReceiver != null) {
                // Dropping the receiver and the delegate here means the next attach starts from
                // newly built ones rather than reusing state from the old activity.
                delegate.networkReceiver = null;
            }
            if (delegate != null) {
                delegate = null;
            }
        }
        // This runs outside the null checks, so even a detach with no delegate clears the shared
        // activity.
        activity = null;
    }



    @Override
    public void onAttachedToEngine(@NonNull FlutterPluginBinding binding) {
        channel = new MethodChannel(binding.getBinaryMessenger(), "nr_wifi");
        channel.setMethodCallHandler(this);
    }

    @Override
    public void onMethodCall(@NonNull MethodCall call, @NonNull MethodChannel.Result result) {
        // Calls arriving before an activity attaches to this plugin get an error instead of
        // reaching the delegate; another engine's plugin may have set the shared activity.
        if (activity == null || delegate == null) {
            result.error("no_activity", "wifi plugin requires a foreground activity.", null);
            return;
        }
        // Each listed name is handed to the delegate with the same result, and the delegate is
        // left to reply.
        switch (call.method) {
            case "ssid":
                delegate.getSSID(call, result);
                break;
            case "level":
                delegate.getLevel(call, result);
                break;
            case "frequency":
                delegate.getFrequency(call, result);
                break;
            case "ip":
                delegate.getIP(call, result);
                break;
            case "capabilities":
                delegate.getCapabilities(call, result);
                break;
            case "list":
                delegate.getWifiList(call, result);
                break;
            case "hexString":
                // hexString and connection declare InterruptedException; here it is only printed,
                // and nothing further is sent on the result.
                try {
                    delegate.hexString(call, result);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case "connection":
                try {
                    delegate.connection(call, result);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                break;
            case "disconnect":
                // disconnect takes only the result, not the call, so it reads no arguments.
                delegate.disconnect(result);
                break;
            default:
                // Any other method name gets notImplemented, which the Dart side receives as a
                // missing-plugin error.
                result.notImplemented();
        }
    }

    @Override
    public void onDetachedFromEngine(@NonNull FlutterPluginBinding binding) {
        // Only the handler is cleared; the channel field keeps its object until a later engine
        // attach replaces it.
        channel.setMethodCallHandler(null);
    }


}
