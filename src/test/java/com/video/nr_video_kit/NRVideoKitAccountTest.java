/*
 * Drives the nr_video_kit method channel from a simulated Dart side, covering SDK init, login and
 * logout, device binding and listing, bind status, region setup and log forwarding. Every call
 * goes through call, which fails the test unless the reply kind is success, so failures show up as
 * false values or JSON fields in the payload rather than as channel errors. Bind, list and status
 * results come back as JSON strings parsed with fastjson. Side effects are also checked in the
 * app's clog file, which the log helper splits into entries.
 */
package com.video.nr_video_kit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The video kit's account and devices, from the Dart side. The SDK keeps its state across tests,
 * so accountAndDevicesFromDartSide, which starts before initAliSDK, runs first (name order). */
@RunWith(RobolectricTestRunner.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NRVideoKitAccountTest {
    private static final String CHANNEL = "nr_video_kit";

    private DartSide app;

    @Before
    public void setUp() {
        app = DartSide.launch();
    }

    /** The entries of FlutterApp's clog file, each without its level and timestamp; levels of [ALI_SDK] lines go to aliSdkLevels. */
    private List<String> log(Set<Integer> aliSdkLevels) {
        List<String> entries = new ArrayList<>();
        try {
            File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "WellanexLogs/clog.log");
            // Splits only where a newline is followed by digits, a space, a bracket and four
            // digits, so an entry's own line breaks, such as those in the request trace checked
            // later, stay inside that entry.
            for (String entry : new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8).split("\n(?=\\d+ \\[\\d{4}-)")) {
                // Group 1 is the leading number, taken as the level, and group 2 is the text after
                // the bracketed timestamp; the (?s) flag lets the text span several lines.
                Matcher m = Pattern.compile("(?s)(\\d+) \\[[^\\]]+\\] (.*)").matcher(entry);
                // Every entry has to match this layout, so a malformed entry fails the test
                // instead of being skipped.
                assertTrue(entry, m.matches());
                entries.add(m.group(2));
                if (m.group(2).startsWith("[ALI_SDK] ")) {
                    aliSdkLevels.add(Integer.parseInt(m.group(1)));
                }
            }
        } catch (IOException e) {
            // A missing or unreadable log file fails the test as an assertion.
            throw new AssertionError(e);
        }
        return entries;
    }

    @Test
    public void accountAndDevicesFromDartSide() {
        // Login answers false before initAliSDK and true after it, with the same auth code.
        assertEquals(false, call("loginIMSAccountService", args("authCode", "c1")));
        assertEquals(true, call("initAliSDK", args("appKey", "k", "appSecurity", "s")));
        assertEquals(true, call("loginIMSAccountService", args("authCode", "c1")));
        assertEquals(true, call("isLoginIMSAccountService", null));

        Set<String> iotIds = new HashSet<>();
        for (int i = 0; i < 3; i++) {
            // Three binds with distinct names and tokens must give three distinct, non-empty
            // iotIds.
            JSONObject bound = JSON.parseObject((String) call("bindDeviceWithToken",
                    args("productKey", "pk", "deviceName", "cam" + i, "token", "t" + i)));
            assertEquals(true, bound.getBoolean("success"));
            assertNotEquals("", bound.getString("iotId"));
            iotIds.add(bound.getString("iotId"));
        }
        assertEquals(3, iotIds.size());

        JSONObject list = JSON.parseObject((String) call("requestIotList", null));
        assertEquals(true, list.getBoolean("success"));
        // The list must hold exactly the bound devices; they are compared as sets, so order does
        // not matter.
        assertEquals(iotIds, iotIdsOf(list.getJSONArray("array")));

        String one = iotIds.iterator().next();
        // A bound device reports state 3 and an unknown id reports state 0.
        assertEquals(3, JSON.parseObject((String) call("checkDeviceBindStatus", args("iotID", one))).getIntValue("state"));
        assertEquals(0, JSON.parseObject((String) call("checkDeviceBindStatus", args("iotID", "unknown"))).getIntValue("state"));

        // Logout answers null; afterwards the list answers success false with no array, and a 401
        // line is logged.
        assertEquals(null, call("unLoginIMSAccountService", null));
        assertEquals(false, call("isLoginIMSAccountService", null));
        JSONObject after = JSON.parseObject((String) call("requestIotList", null));
        assertEquals(false, after.getBoolean("success"));
        assertFalse(after.containsKey("array"));
        assertTrue(logged("video kit request list 401"));
    }

    @Test
    public void failuresAnswerFalseOrErrorState() {
        call("initAliSDK", args("appKey", "k", "appSecurity", "s"));
        // An empty auth code answers false, while the special code failures logs in.
        assertEquals(false, call("loginIMSAccountService", args("authCode", "")));
        assertEquals(true, call("loginIMSAccountService", args("authCode", "failures")));

        // Without a token, binding answers success false, an empty iotId and a non-empty error.
        JSONObject bound = JSON.parseObject((String) call("bindDeviceWithToken", args("productKey", "pk", "deviceName", "cam")));
        assertEquals(false, bound.getBoolean("success"));
        assertEquals("", bound.getString("iotId"));
        assertNotEquals("", bound.getString("error"));

        // No devices: success with no "array" key.
        JSONObject list = JSON.parseObject((String) call("requestIotList", null));
        assertEquals(true, list.getBoolean("success"));
        assertFalse(list.containsKey("array"));

        call("unLoginIMSAccountService", null);
        // After logout, bind status answers state 1 and logs a 401 line; binding answers false and
        // logs its own 401 line.
        JSONObject state = JSON.parseObject((String) call("checkDeviceBindStatus", args("iotID", "any")));
        assertEquals(1, state.getIntValue("state"));
        assertTrue(logged("video kit checkout device bind status 401"));
        assertEquals(false, JSON.parseObject((String) call("bindDeviceWithToken",
                args("productKey", "pk", "deviceName", "cam", "token", "t"))).getBoolean("success"));
        assertTrue(logged("video kit bind device 401 thb"));
    }

    @Test
    public void globalInitAnswersThroughSetCountryAndSetsRegion() {
        call("initAliSDK", args("appKey", "k", "appSecurity", "s"));
        // Called directly so both the reply kind and its true value are checked; getShortRegionId
        // then returns the domainAbbreviation given here.
        DartExecutor.Reply reply = app.call(CHANNEL, "initGlobalAliSDK", args("appKey", "k", "appSecurity", "s",
                "areaName", "Singapore", "code", "65", "pinyin", "xinjiapo", "isoCode", "SG", "domainAbbreviation", "sg"));
        assertEquals("success", reply.kind);
        assertEquals(true, reply.value);
        assertEquals("sg", call("getShortRegionId", null));
    }

    @Test
    public void listGathersDevicesOfEveryPage() {
        call("initAliSDK", args("appKey", "k", "appSecurity", "s"));
        call("loginIMSAccountService", args("authCode", "many"));
        Set<String> iotIds = new HashSet<>();
        // All 101 bound devices must come back in one list answer, gathered across every page the
        // listing spans.
        for (int i = 0; i < 101; i++) {
            iotIds.add(JSON.parseObject((String) call("bindDeviceWithToken",
                    args("productKey", "pk", "deviceName", "dev" + i, "token", "t"))).getString("iotId"));
        }
        JSONObject list = JSON.parseObject((String) call("requestIotList", null));
        assertEquals(true, list.getBoolean("success"));
        assertEquals(101, list.getJSONArray("array").size());
        assertEquals(iotIds, iotIdsOf(list.getJSONArray("array")));
    }

    @Test
    public void sdkLogLinesReachAppLogWithPrefix() {
        call("initAliSDK", args("appKey", "k", "appSecurity", "s"));
        call("loginIMSAccountService", args("authCode", "logs"));
        call("requestIotList", null);
        // Country DE with domain de produces the setCountry line checked below.
        call("initGlobalAliSDK", args("appKey", "k", "appSecurity", "s", "isoCode", "DE", "domainAbbreviation", "de"));

        assertTrue(logged("[ALI_SDK] LV: LoginBusinessauthCodeLogin success"));
        assertTrue(logged("[ALI_SDK] LV: IoTAPIClientImplsend /uc/listBindingByAccount"));
        assertTrue(logged("[ALI_SDK] APIGatewaySDKDelegate$TrackeronSend:\r\nRequest:\r\nurl:HTTPS:///uc/listBindingByAccount"));
        assertTrue(logged("[ALI_SDK] APIGatewaySDKDelegate$TrackeronResponse:"));
        assertTrue(logged("[ALI_SDK] IoTSmartsetCountry DE region de"));
        // Every [ALI_SDK] entry must carry the same level, 0.
        Set<Integer> aliSdkLevels = new HashSet<>();
        log(aliSdkLevels);
        assertEquals(Set.of(0), aliSdkLevels);
    }

    /**
     * Re-reads the whole log on each call and matches entries by prefix, since an entry may run on
     * past the checked text.
     */
    private boolean logged(String start) {
        return log(new HashSet<>()).stream().anyMatch(line -> line.startsWith(start));
    }

    /**
     * Any reply that is not success fails the test with the method name and error message;
     * otherwise only the value is returned.
     */
    private Object call(String method, Object arguments) {
        DartExecutor.Reply reply = app.call(CHANNEL, method, arguments);
        assertEquals(method + ": " + reply.errorMessage, "success", reply.kind);
        return reply.value;
    }

    /**
     * Builds the map from alternating keys and values; a repeated key keeps its last value.
     */
    private static HashMap<String, Object> args(Object... keysAndValues) {
        HashMap<String, Object> map = new HashMap<>();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            map.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return map;
    }

    /**
     * Collects the iotId of each device object into a set, for comparison that ignores order.
     */
    private static Set<String> iotIdsOf(JSONArray devices) {
        Set<String> ids = new HashSet<>();
        for (int i = 0; i < devices.size(); i++) {
            ids.add(devices.getJSONObject(i).getString("iotId"));
        }
        return ids;
    }
}
