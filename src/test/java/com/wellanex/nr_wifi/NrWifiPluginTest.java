/*
 * Drives the "nr_wifi" plugin through a DartSide whose WifiManager shadow holds two scan results:
 * Home, on 5180 MHz with WPA2, and Cafe, on 2412 MHz and open. Some calls answer at once. list,
 * connection and hexString answer only after a permission result, a network-state broadcast or a
 * timeout, so callAsync keeps the reply for later checks. The tests also check the no_activity
 * error and that the plugin's NetworkReceiver follows a recreated activity.
 */
package com.wellanex.nr_wifi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.activity.ActivityPluginBinding;
import io.flutter.plugin.common.PluginRegistry;
import java.net.InetAddress;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiInfo;

@RunWith(RobolectricTestRunner.class)
public class NrWifiPluginTest {
    private static final String CHANNEL = "nr_wifi";
    private DartSide app;
    private WifiManager wifi;

    @Before
    public void setUp() {
        app = DartSide.launch();
        wifi = (WifiManager) app.activity().getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        shadowOf(wifi).setScanResults(Arrays.asList(
                ShadowScanResult.newInstance("Home", "aa:bb:cc:dd:ee:01", "[WPA2-PSK-CCMP][ESS]", -50, 5180),
                ShadowScanResult.newInstance("Cafe", "aa:bb:cc:dd:ee:02", "[ESS]", -80, 2412)));
    }

    /** Dart calls a method whose answer waits for Android; the reply comes later. */
    private DartExecutor.Reply callAsync(String method, Object args) {
        return app.engine.getDartExecutor().callFromDart(CHANNEL, method, args);
    }

    private void broadcastWifiConnected() {
        Intent intent = new Intent(WifiManager.NETWORK_STATE_CHANGED_ACTION).putExtra(WifiManager.EXTRA_NETWORK_INFO,
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, true));
        app.activity().sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void answersTheConnectedNetworkFromTheWifiState() throws Exception {
        WifiInfo info = ShadowWifiInfo.newInstance();
        ShadowWifiInfo shadow = shadowOf(info);
        shadow.setSSID("Home");
        shadow.setBSSID("aa:bb:cc:dd:ee:01");
        shadow.setRssi(-50);
        shadow.setFrequency(5180);
        shadow.setInetAddress(InetAddress.getByName("192.168.1.23"));
        shadowOf(wifi).setConnectionInfo(info);

        assertEquals("Home", app.call(CHANNEL, "ssid", null).value);
        // calculateSignalLevel(-50, 3) gives 0 to 2, so the plugin's level ranges from 1 to 3.
        assertEquals(WifiManager.calculateSignalLevel(-50, 3) + 1, app.call(CHANNEL, "level", null).value);
        assertEquals(5180, app.call(CHANNEL, "frequency", null).value);
        assertEquals("192.168.1.23", app.call(CHANNEL, "ip", null).value);
        // The connection info carries no capabilities, so this answer is the scan result of the
        // connected SSID, Home.
        assertEquals("[WPA2-PSK-CCMP][ESS]", app.call(CHANNEL, "capabilities", null).value);
    }

    /** The user answers the location permission request, and Android hands the answer back to the activity. */
    private void answerPermission(int grant) {
        String[] names = {Manifest.permission.ACCESS_FINE_LOCATION};
        // The plugin must ask for fine location and nothing else.
        assertEquals(Arrays.asList(names), Arrays.asList(shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions));
        Intent request = shadowOf(app.activity()).getNextStartedActivityForResult().intent;
        // Robolectric delivers the permission request as an activity result; these extras carry
        // the names and the user's answer back to the activity.
        shadowOf(app.activity()).receiveResult(request, Activity.RESULT_OK, new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[] {grant}));
    }

    @Test
    public void listAsksForTheLocationPermissionAndAnswersOnceGrantedOrRefused() {
        DartExecutor.Reply refused = callAsync("list", null);
        // The reply stays empty until the user answers.
        assertNull(refused.kind);
        answerPermission(PackageManager.PERMISSION_DENIED);
        // A refusal answers an error coded no_permission.
        assertEquals("no_permission", refused.errorCode);

        DartExecutor.Reply granted = callAsync("list", null);
        answerPermission(PackageManager.PERMISSION_GRANTED);
        List<?> list = (List<?>) granted.value;
        assertEquals(2, list.size());
        // The list keeps scan order, so Cafe is second.
        assertEquals("Cafe", ((Map<?, ?>) list.get(1)).get("ssid"));

        shadowOf(app.activity().getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // With the permission already granted, list answers at once without asking.
        assertEquals(2, ((List<?>) app.call(CHANNEL, "list", null).value).size());
    }

    @Test
    public void connectionAndHexStringAnswerSuccessOnceConnected() {
        DartExecutor.Reply reply = callAsync("connection", Map.of("ssid", "Home", "password", "secret"));
        assertNull(reply.kind);
        broadcastWifiConnected();
        // Success answers 1, and the stored configuration holds the password in double quotes.
        assertEquals(1, reply.value);
        assertEquals("\"secret\"", shadowOf(wifi).getWifiConfiguration(shadowOf(wifi).getLastEnabledNetwork().first).preSharedKey);

        // The SSID arrives hex-encoded; 43 61 66 65 are the ASCII bytes of "Cafe", and the ssid
        // answer below confirms it.
        DartExecutor.Reply hex = callAsync("hexString", Map.of("ssid", "43616665", "password", ""));
        assertNull(hex.kind);
        broadcastWifiConnected();
        assertEquals(1, hex.value);
        assertEquals("Cafe", app.call(CHANNEL, "ssid", null).value);
        assertEquals("success", app.call(CHANNEL, "disconnect", null).kind);
    }

    @Test
    public void connectionAnswersFailureForAnUnknownSsidOrAConnectionNeverSeen() {
        // An SSID missing from the scan answers 0 at once, without waiting.
        assertEquals(0, app.call(CHANNEL, "connection", Map.of("ssid", "Nowhere", "password", "x")).value);

        DartExecutor.Reply reply = callAsync("connection", Map.of("ssid", "Home", "password", "secret"));
        // With no broadcast there is still no answer after 19 seconds; one more second gives 0, so
        // the wait times out at 20 seconds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(19));
        assertNull(reply.kind);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertEquals(0, reply.value);
    }

    @Test
    public void everyCallAnswersNoActivityUntilAnActivityAttachesAndTheReceiverFollowsARecreatedActivity() {
        app.engine.getPlugins().detachFromActivity();
        DartSide.launch(); // another engine's plugin attaches to its own activity
        for (String method : new String[] {"ssid", "list", "connection", "disconnect"}) {
            // Every method answers no_activity while this engine has no activity, even though
            // another engine's plugin has one.
            assertEquals("no_activity", app.call(CHANNEL, method, null).errorCode);
        }
        app.engine.getPlugins().attachToActivity(app.activity());
        assertEquals("success", app.call(CHANNEL, "ssid", null).kind);

        NrWifiPlugin plugin = (NrWifiPlugin) app.engine.getPlugins().get(NrWifiPlugin.class);
        Activity rotated = Robolectric.buildActivity(Activity.class).setup().get();
        List<Object> before = networkReceivers();
        // This simulates a rotation: detach for a config change, then reattach with a new
        // activity. The binding supplies only the activity; its listener methods do nothing.
        plugin.onDetachedFromActivityForConfigChanges();
        plugin.onReattachedToActivityForConfigChanges(new ActivityPluginBinding() {
            @Override public Activity getActivity() { return rotated; }
            @Override public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener l) { }
            @Override public void addActivityResultListener(PluginRegistry.ActivityResultListener l) { }
            @Override public void removeActivityResultListener(PluginRegistry.ActivityResultListener l) { }
        });
        List<Object> after = networkReceivers();
        // The count is unchanged and one receiver is new, so the old activity's receiver was
        // unregistered and exactly one was registered for the new activity.
        assertEquals(before.size(), after.size());
        after.removeAll(before);
        assertEquals("the old activity's receiver is gone and the new activity's came", 1, after.size());
        assertEquals("success", app.call(CHANNEL, "ssid", null).kind);
    }

    private List<Object> networkReceivers() {
        List<Object> found = new ArrayList<>();
        for (ShadowApplication.Wrapper wrapper : shadowOf(app.activity().getApplication()).getRegisteredReceivers()) {
            // Only NetworkReceiver instances are counted; any other registered receivers are
            // ignored.
            if (wrapper.getBroadcastReceiver() instanceof NrWifiDelegate.NetworkReceiver) found.add(wrapper.getBroadcastReceiver());
        }
        return found;
    }
}
