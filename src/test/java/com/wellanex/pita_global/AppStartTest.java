/*
 * Robolectric tests that boot MainActivity through DartSide and check four things: what the app
 * registers with Flutter, where its log lines go, how a tapped push notification reaches Dart on
 * the "jpush_global_flutter" channel, and how the upgrade notification follows the progress Dart
 * reports. launchWithMessage and tap build the launch intents. pushesAfterDelay advances the main
 * looper's clock before reading, so native work scheduled within that window is counted. Nothing
 * runs on its own: each step that native code posts happens only when a test idles the main
 * looper, directly or through DartSide.
 */
package com.wellanex.pita_global;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import io.flutter.plugin.common.MethodCall;
import com.video.nr_video_kit.NRVideoKitPlugin;
import java.io.File;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import org.robolectric.Robolectric;
import java.time.Duration;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNotificationManager;

@RunWith(RobolectricTestRunner.class)
public class AppStartTest {
    /**
     * Channel that drives the upgrade progress notification; appComesUp checks the same name among
     * the registered channels.
     */
    private static final String UPGRADE = "nr_app_upgrade.flutter.io/notificationBar";

    /**
     * Puts the message under the same "message_json" extra that tap gives OpenJPushClickActivity,
     * but launches MainActivity directly with it, skipping the click activity.
     */
    private static DartSide launchWithMessage(String messageJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class);
        intent.putExtra("message_json", messageJson);
        return DartSide.launch(intent);
    }

    /**
     * Advances simulated main-looper time by 100 ms, then returns every call native code has sent
     * on the push channel so far. The list keeps growing across calls, which is why the second tap
     * below expects two entries.
     */
    private static List<MethodCall> pushesAfterDelay(DartSide app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return app.sent("jpush_global_flutter");
    }

    /** The README's start command runs this one: it prints what the app registered. */
    @Test
    public void appComesUp() {
        DartSide app = DartSide.launch();
        System.out.println("Flutter channels: " + app.engine.getDartExecutor().channels());
        System.out.println("Platform view types: " + app.engine.getPlatformViewsController().viewTypes());
        // containsAll only requires these channels to be present, so registering further channels
        // does not break the test.
        assertTrue(app.engine.getDartExecutor().channels().containsAll(List.of(
                "jpush_global_flutter", "nr_app_upgrade.flutter.io/notificationBar", "wellanex/react_native",
                "lmc_hotpatch_plus", "nr_screen_recording_channel", "nr_video_kit", "wellanex/matter_commissioning",
                "nr_common_pro", "nr_wifi")));
        assertTrue(app.engine.getPlatformViewsController().viewTypes().containsAll(List.of("react_view", "com.wellanex.nr_render")));
    }

    @Test
    public void logLinesGoToTheClogFileWithTimestampAndAppEnvFollowsTheStoredValue() throws Exception {
        DartSide app = DartSide.launch();
        FlutterApp flutterApp = (FlutterApp) RuntimeEnvironment.getApplication();
        // The regex expects the level, a space, a bracketed timestamp with milliseconds after a
        // third colon, the message and a newline. (?s) lets the surrounding .* span any other
        // lines already in the file.
        flutterApp.log(2, "hello");
        File logFile = new File(flutterApp.getCacheDir(), "WellanexLogs/clog.log");
        String log = new String(Files.readAllBytes(logFile.toPath()), StandardCharsets.UTF_8);
        assertTrue(log, log.matches("(?s).*2 \\[\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d:\\d{3}\\] hello\n.*"));

        // The callback is read by reflection from a static field, which is why field.get takes
        // null as its instance.
        Field field = NRVideoKitPlugin.class.getDeclaredField("callback");
        field.setAccessible(true);
        NRVideoKitPlugin.NRVideoKitPluginCallback callback = (NRVideoKitPlugin.NRVideoKitPluginCallback) field.get(null);
        // The value starts as "develop" and changes after setAppEnv on nr_common_pro, so getAppEnv
        // reports the stored value at each call rather than one captured at startup.
        assertEquals("develop", callback.getAppEnv());
        app.call("nr_common_pro", "setAppEnv", Collections.singletonMap("appEnv", "test"));
        assertEquals("test", callback.getAppEnv());
    }

    @Test
    public void tappedNotificationReachesDartAsNotifyClickAtLaunchAndWhileRunning() {
        // extras is itself a JSON string inside the message, so Dart receives the text {"k":1} and
        // not a nested object.
        Intent first = tap("{\"messageId\":\"m1\",\"title\":\"T\",\"content\":\"C\",\"extras\":\"{\\\"k\\\":1}\"}");
        // The click activity forwards the tap to MainActivity rather than handling it itself.
        assertEquals(MainActivity.class.getName(), first.getComponent().getClassName());
        DartSide app = DartSide.launch(first);
        List<MethodCall> sent = pushesAfterDelay(app);
        assertEquals(1, sent.size());
        assertEquals("notifyclick", sent.get(0).method);
        Map<?, ?> args = (Map<?, ?>) sent.get(0).arguments;
        assertEquals("m1", args.get("msgId"));
        // The message carries no SDK name, and the key still arrives, holding an empty string.
        assertEquals("", args.get("whichPushSDK"));
        assertEquals("T", args.get("title"));
        assertEquals("C", args.get("content"));
        assertEquals("{\"k\":1}", args.get("extras"));

        // A second tap while MainActivity runs comes to it as a new intent, not a second instance.
        Intent second = tap("{\"messageId\":\"m2\"}");
        // Masking with both flags checks that both are set while allowing any other flags on the
        // intent.
        int flags = Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP;
        assertEquals(flags, second.getFlags() & flags);
        // newIntent hands the intent to the already running activity, so the same engine, and the
        // same sent list, receives the second click.
        app.controller.newIntent(second);
        sent = pushesAfterDelay(app);
        assertEquals(2, sent.size());
        assertEquals("m2", ((Map<?, ?>) sent.get(1).arguments).get("msgId"));
    }

    /** Taps a notification: OpenJPushClickActivity opens, finishes, and answers the intent it started. */
    private static Intent tap(String messageJson) {
        Intent tap = new Intent(RuntimeEnvironment.getApplication(), OpenJPushClickActivity.class)
                .putExtra("message_json", messageJson);
        OpenJPushClickActivity click = Robolectric.buildActivity(OpenJPushClickActivity.class, tap).setup().get();
        // The trampoline must finish itself during setup, leaving only the intent it started.
        assertTrue(click.isFinishing());
        // getNextStartedActivity also removes the intent from the shadow's queue, so each tap
        // returns its own intent.
        return shadowOf(click).getNextStartedActivity();
    }

    @Test
    public void malformedOrMissingMessageSendsNothing() {
        // Unparseable JSON must not produce a notifyclick.
        assertTrue(pushesAfterDelay(launchWithMessage("{not json")).isEmpty());
        DartSide app = DartSide.launch();
        // An intent without "message_json" is ignored as well.
        app.controller.newIntent(new Intent().putExtra("other", "x"));
        assertTrue(pushesAfterDelay(app).isEmpty());
    }

    @Test
    public void upgradeProgressPostsUpdatesAndCancelsTheNotification() {
        DartSide app = DartSide.launch();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        // An empty or non-numeric progress still answers "success" to Dart but posts nothing; id
        // 100 is the notification's id in every check that follows.
        for (String ignored : new String[] {"", "abc"}) {
            assertEquals("success", app.call(UPGRADE, "content", Collections.singletonMap("progress", ignored)).value);
        }
        assertNull(notifications.getNotification(100));

        // Progress "0" is enough to post the notification, and later values update it in place
        // under the same id.
        app.call(UPGRADE, "content", Collections.singletonMap("progress", "0"));
        assertNotNull(notifications.getNotification(100));
        app.call(UPGRADE, "content", Collections.singletonMap("progress", "40"));
        assertEquals(40, notifications.getNotification(100).extras.getInt(Notification.EXTRA_PROGRESS));

        // At 100 the notification first shows full progress, then is removed within 500 ms of
        // simulated main-looper time.
        app.call(UPGRADE, "content", Collections.singletonMap("progress", "100"));
        assertEquals(100, notifications.getNotification(100).extras.getInt(Notification.EXTRA_PROGRESS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(notifications.getNotification(100));

        // Methods other than "content" answer notImplemented.
        assertEquals("notImplemented", app.call(UPGRADE, "other", null).kind);
    }
}
