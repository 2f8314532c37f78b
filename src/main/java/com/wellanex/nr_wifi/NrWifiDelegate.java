package com.wellanex.nr_wifi;

import android.Manifest;
import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Handler;
import android.os.Looper;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/**
 * Answers the nr_wifi calls from Android's WifiManager: the connected network, the scan results
 * (once the location permission is granted) and connecting to a network, which answers when
 * networkReceiver sees the connection. connection and hexString answer 1 on success, 0 on failure.
 */
public class NrWifiDelegate implements PluginRegistry.RequestPermissionsResultListener {
    private static final int REQUEST_LOCATION = 5201;
    /** A connection not seen within this time answers failure. */
    private static final long CONNECT_TIMEOUT_MS = 20000;
    private static final int FAILURE = 0;
    private static final int SUCCESS = 1;

    private final Activity activity;
    private final WifiManager wifiManager;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final List<MethodChannel.Result> pendingLists = new ArrayList<>();
    private MethodChannel.Result pendingConnection;
    private String pendingSsid;
    private final Runnable connectTimeout = () -> finishConnection(FAILURE);

    /** Registered by the plugin while an activity is attached; answers a waiting connection. */
    public NetworkReceiver networkReceiver = new NetworkReceiver();

    public NrWifiDelegate(Activity activity, WifiManager wifiManager) {
        this.activity = activity;
        this.wifiManager = wifiManager;
    }

    public void getSSID(MethodCall call, MethodChannel.Result result) {
        result.success(unquote(wifiManager.getConnectionInfo().getSSID()));
    }

    public void getLevel(MethodCall call, MethodChannel.Result result) {
        result.success(level(wifiManager.getConnectionInfo().getRssi()));
    }

    public void getFrequency(MethodCall call, MethodChannel.Result result) {
        result.success(wifiManager.getConnectionInfo().getFrequency());
    }

    public void getIP(MethodCall call, MethodChannel.Result result) {
        // WifiInfo holds the address with its first byte lowest.
        int ip = wifiManager.getConnectionInfo().getIpAddress();
        result.success((ip & 0xff) + "." + (ip >> 8 & 0xff) + "." + (ip >> 16 & 0xff) + "." + (ip >>> 24));
    }

    /** The connected network's capabilities, as its scan result gives them; null when not in the scan. */
    public void getCapabilities(MethodCall call, MethodChannel.Result result) {
        String bssid = wifiManager.getConnectionInfo().getBSSID();
        for (ScanResult scan : scanResults()) {
            if (scan.BSSID != null && scan.BSSID.equals(bssid)) {
                result.success(scan.capabilities);
                return;
            }
        }
        result.success(null);
    }

    public void getWifiList(MethodCall call, MethodChannel.Result result) {
        if (activity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            result.success(wifiList());
            return;
        }
        pendingLists.add(result);
        if (pendingLists.size() == 1) {
            activity.requestPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
        }
    }

    @Override
    public boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_LOCATION) {
            return false;
        }
        boolean granted = grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED;
        for (MethodChannel.Result result : pendingLists) {
            if (granted) {
                result.success(wifiList());
            } else {
                result.error("no_permission", "the location permission was refused", null);
            }
        }
        pendingLists.clear();
        return true;
    }

    public void connection(MethodCall call, MethodChannel.Result result) throws InterruptedException {
        connect(call.argument("ssid"), call.argument("password"), result);
    }

    /** Connects as connection does, with the ssid given as hexadecimal text of its UTF-8 bytes. */
    public void hexString(MethodCall call, MethodChannel.Result result) throws InterruptedException {
        String hex = call.argument("ssid");
        byte[] bytes = new byte[hex.length() / 2];
        for (int i = 0; i < bytes.length; i++) {
            bytes[i] = (byte) Integer.parseInt(hex.substring(2 * i, 2 * i + 2), 16);
        }
        connect(new String(bytes, StandardCharsets.UTF_8), call.argument("password"), result);
    }

    public void disconnect(MethodChannel.Result result) {
        result.success(wifiManager.disconnect());
    }

    private void connect(String ssid, String password, MethodChannel.Result result) {
        ScanResult found = null;
        for (ScanResult scan : scanResults()) {
            if (ssid.equals(scan.SSID)) {
                found = scan;
            }
        }
        if (found == null) {
            result.success(FAILURE);
            return;
        }
        WifiConfiguration config = new WifiConfiguration();
        config.SSID = "\"" + ssid + "\"";
        String capabilities = found.capabilities == null ? "" : found.capabilities;
        if (capabilities.contains("WEP")) {
            config.wepKeys[0] = "\"" + password + "\"";
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        } else if (capabilities.contains("PSK") || capabilities.contains("SAE")) {
            config.preSharedKey = "\"" + password + "\"";
        } else {
            config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
        }
        int networkId = wifiManager.addNetwork(config);
        if (networkId == -1 || !wifiManager.enableNetwork(networkId, true)) {
            result.success(FAILURE);
            return;
        }
        finishConnection(FAILURE);
        pendingConnection = result;
        pendingSsid = ssid;
        handler.postDelayed(connectTimeout, CONNECT_TIMEOUT_MS);
        wifiManager.reconnect();
    }

    private void finishConnection(int state) {
        if (pendingConnection == null) {
            return;
        }
        handler.removeCallbacks(connectTimeout);
        pendingConnection.success(state);
        pendingConnection = null;
        pendingSsid = null;
    }

    private List<ScanResult> scanResults() {
        List<ScanResult> results = wifiManager.getScanResults();
        return results == null ? new ArrayList<>() : results;
    }

    private List<Map<String, Object>> wifiList() {
        List<Map<String, Object>> list = new ArrayList<>();
        for (ScanResult scan : scanResults()) {
            Map<String, Object> map = new HashMap<>();
            map.put("ssid", scan.SSID);
            map.put("level", level(scan.level));
            map.put("frequency", scan.frequency);
            map.put("capabilities", scan.capabilities);
            list.add(map);
        }
        return list;
    }

    /** Signal strength from 1 (weak) to 3 (strong). */
    private static int level(int rssi) {
        return WifiManager.calculateSignalLevel(rssi, 3) + 1;
    }

    private static String unquote(String ssid) {
        if (ssid != null && ssid.length() > 1 && ssid.startsWith("\"") && ssid.endsWith("\"")) {
            return ssid.substring(1, ssid.length() - 1);
        }
        return ssid;
    }

    public class NetworkReceiver extends BroadcastReceiver {
        public final AtomicBoolean isRegistered = new AtomicBoolean(false);

        @Override
        public void onReceive(Context context, Intent intent) {
            NetworkInfo info = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
            if (pendingSsid != null && info != null && info.isConnected()
                    && pendingSsid.equals(unquote(wifiManager.getConnectionInfo().getSSID()))) {
                finishConnection(SUCCESS);
            }
        }
    }
}
