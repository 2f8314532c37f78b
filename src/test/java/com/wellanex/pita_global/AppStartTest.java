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
    private static final String UPGRADE = "nr_app_upgrade.flutter.io/notificationBar";

    private static DartSide launchWithMessage(String messageJson) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), DartSide.HostActivity.class);
        intent.putExtra("message_json", messageJson);
        return DartSide.launch(intent);
    }

    private static List<MethodCall> pushesAfterDelay(DartSide app) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return app.sent("jpush_global_flutter");
    }

    @Test
    public void tappedMessageReachesDartAsNotifyClick() {
        DartSide app = launchWithMessage("{\"messageId\":\"m1\",\"title\":\"T\",\"content\":\"C\",\"extras\":\"{\\\"k\\\":1}\"}");
        List<MethodCall> sent = pushesAfterDelay(app);
        assertEquals(1, sent.size());
        assertEquals("notifyclick", sent.get(0).method);
        Map<?, ?> args = (Map<?, ?>) sent.get(0).arguments;
        assertEquals("m1", args.get("msgId"));
        assertEquals("", args.get("whichPushSDK"));
        assertEquals("T", args.get("title"));
        assertEquals("C", args.get("content"));
        assertEquals("{\"k\":1}", args.get("extras"));
    }

    @Test
    public void malformedOrMissingMessageSendsNothing() {
        assertTrue(pushesAfterDelay(launchWithMessage("{not json")).isEmpty());
        DartSide app = DartSide.launch();
        app.controller.newIntent(new Intent().putExtra("other", "x"));
        assertTrue(pushesAfterDelay(app).isEmpty());
    }

    @Test
    public void upgradeProgressPostsUpdatesAndCancelsTheNotification() {
        DartSide app = DartSide.launch();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));

        for (String ignored : new String[] {"", "abc"}) {
            assertEquals("success", app.call(UPGRADE, "content", Collections.singletonMap("progress", ignored)).value);
        }
        assertNull(notifications.getNotification(100));

        app.call(UPGRADE, "content", Collections.singletonMap("progress", "0"));
        assertNotNull(notifications.getNotification(100));
        app.call(UPGRADE, "content", Collections.singletonMap("progress", "40"));
        assertEquals(40, notifications.getNotification(100).extras.getInt(Notification.EXTRA_PROGRESS));

        app.call(UPGRADE, "content", Collections.singletonMap("progress", "100"));
        assertEquals(100, notifications.getNotification(100).extras.getInt(Notification.EXTRA_PROGRESS));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertNull(notifications.getNotification(100));

        assertEquals("notImplemented", app.call(UPGRADE, "other", null).kind);
    }
}
