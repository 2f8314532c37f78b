package com.wellanex.pita_global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import com.wellanex.narwalrobots.app_entry.AppEntryMainActivity;
import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugins.GeneratedPluginRegistrant;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts the app's Flutter activity the way Android does, then plays the Dart side against it. */
public final class DartSide {
    /** Until MainActivity compiles: the app's Flutter activity with the generated plugins. */
    public static class HostActivity extends AppEntryMainActivity {
        @Override
        public String getTag() {
            return "HostActivity";
        }

        @Override
        public void registerFlutterEngine(FlutterEngine flutterEngine) {
            GeneratedPluginRegistrant.registerWith(flutterEngine);
        }
    }

    public final ActivityController<? extends FlutterActivity> controller;
    public final FlutterEngine engine;

    private DartSide(ActivityController<? extends FlutterActivity> controller) {
        this.controller = controller;
        this.engine = controller.get().getFlutterEngine();
    }

    public static DartSide launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), HostActivity.class));
    }

    public static DartSide launch(Intent intent) {
        return new DartSide(Robolectric.buildActivity(HostActivity.class, intent).setup());
    }

    public Activity activity() {
        return controller.get();
    }

    /** Calls method on channel as Dart does and waits (running the main looper) for the answer. */
    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        DartExecutor.Reply reply = engine.getDartExecutor().callFromDart(channel, method, arguments);
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!reply.await(5) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        return reply;
    }

    /** What native code has sent on channel, once the main looper has run what is due. */
    public List<MethodCall> sent(String channel) {
        shadowOf(Looper.getMainLooper()).idle();
        return engine.getDartExecutor().sent(channel);
    }

    public PlatformView createView(String viewType, int id, Object arguments) {
        return engine.getPlatformViewsController().createView(RuntimeEnvironment.getApplication(), viewType, id, arguments);
    }
}
