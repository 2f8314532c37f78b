/*
 * Test harness that builds MainActivity through Robolectric's full setup lifecycle and exposes its
 * FlutterEngine, so tests can act as the Dart side. call invokes a channel method as Dart would,
 * sent reads what native code sent on a channel, and createView builds a registered platform view.
 * Everything runs on the test thread: work that native code posts to the main looper happens only
 * when these methods or the tests idle that looper.
 */
package com.wellanex.pita_global;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.platform.PlatformView;
import java.util.List;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Starts MainActivity the way Android does, then plays the Dart side against it. */
public final class DartSide {
    public final ActivityController<MainActivity> controller;
    public final FlutterEngine engine;

    private DartSide(ActivityController<MainActivity> controller) {
        this.controller = controller;
        // The engine is read once, after setup, from the activity being tested.
        this.engine = controller.get().getFlutterEngine();
    }

    public static DartSide launch() {
        return launch(new Intent(RuntimeEnvironment.getApplication(), MainActivity.class));
    }

    public static DartSide launch(Intent intent) {
        return new DartSide(Robolectric.buildActivity(MainActivity.class, intent).setup());
    }

    public Activity activity() {
        return controller.get();
    }

    /** Calls method on channel as Dart does and waits (running the main looper) for the answer. */
    public DartExecutor.Reply call(String channel, String method, Object arguments) {
        // The loop alternates a short await with idling the main looper, so handlers that answer
        // on the main thread get to run. It gives up after 5 s of wall-clock time and returns the
        // reply whether or not it was answered, so callers must check kind.
        DartExecutor.Reply reply = engine.getDartExecutor().callFromDart(channel, method, arguments);
        long end = System.currentTimeMillis() + 5000;
        try {
            while (!reply.await(5) && System.currentTimeMillis() < end) {
                shadowOf(Looper.getMainLooper()).idle();
            }
        } catch (InterruptedException e) {
            // Restores the interrupt flag and returns the reply as it stands.
            Thread.currentThread().interrupt();
        }
        return reply;
    }

    /** What native code has sent on channel, once the main looper has run what is due. */
    public List<MethodCall> sent(String channel) {
        // Idling first lets sends that native code posted to the main looper appear in the list.
        shadowOf(Looper.getMainLooper()).idle();
        return engine.getDartExecutor().sent(channel);
    }

    public PlatformView createView(String viewType, int id, Object arguments) {
        // Views are created with the application context, not the activity.
        return engine.getPlatformViewsController().createView(RuntimeEnvironment.getApplication(), viewType, id, arguments);
    }
}
