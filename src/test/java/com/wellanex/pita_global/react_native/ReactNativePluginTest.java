/*
 * Robolectric tests of the "wellanex/react_native" channel and of the React Native host kept by
 * the application (ReactApp). They cover preloading, navigation to WellanexReactActivity, the
 * "react_view" platform view, and the screenshot cache that covers the screen on later launches.
 * launch clears the cache and starts MainActivity before each test. preload waits for the
 * onReactNativePreloaded callback, and navigate turns the intent started by the channel into a
 * running activity. until polls because some of this work finishes on background threads or on
 * wall-clock timeouts.
 */
package com.wellanex.pita_global.react_native;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import com.facebook.react.ReactHost;
import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.platform.PlatformView;
import java.io.File;
import java.nio.file.Files;
import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The app runs on FlutterApp, a ReactApp. */
@RunWith(RobolectricTestRunner.class)
public class ReactNativePluginTest {
    private static final String CHANNEL = "wellanex/react_native";
    /**
     * Module arguments as a JSON string; screenshots are keyed by module name together with this
     * exact string.
     */
    private static final String ARGS = "{\"bundleFileName\":\"index.android.bundle\"}";

    private ReactApp app;
    private DartSide dart;

    @Before
    public void launch() {
        app = (ReactApp) RuntimeEnvironment.getApplication();
        // Cleared first so a screenshot left from an earlier test cannot make navigate skip the
        // shimmer.
        app.clearAllScreenshots();
        dart = DartSide.launch();
    }

    /**
     * Builds the argument map the channel methods read: "moduleName" and the "args" string.
     */
    static Map<String, Object> module(String moduleName, String args) {
        Map<String, Object> arguments = new HashMap<>();
        arguments.put("moduleName", moduleName);
        arguments.put("args", args);
        return arguments;
    }

    /**
     * Runs the main looper 100 ms at a time until done, for up to 10 s of real time: background
     * threads, and the activity's render detection (it times out on the wall clock), need that too.
     */
    static void until(BooleanSupplier done) {
        long end = System.currentTimeMillis() + 10_000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        }
        // Fails the test if the 10 s ran out before done became true.
        assertTrue(done.getAsBoolean());
    }

    private void preload(String args) {
        // The count taken beforehand means only a message sent after this call can satisfy the
        // wait. preloadReactNative answers success with null at once and reports completion later,
        // with onReactNativePreloaded on the same channel.
        int before = dart.sent(CHANNEL).size();
        DartExecutor.Reply reply = dart.call(CHANNEL, "preloadReactNative", module("Panel", args));
        assertEquals("success", reply.kind);
        assertNull(reply.value);
        until(() -> dart.sent(CHANNEL).size() > before);
        assertEquals("onReactNativePreloaded", dart.sent(CHANNEL).get(before).method);
    }

    private ActivityController<WellanexReactActivity> navigate() {
        assertEquals("success", dart.call(CHANNEL, "navigateToReactNative", module("Panel", ARGS)).kind);
        // The activity is started from the application, so its intent is read from the
        // application's shadow.
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertEquals(WellanexReactActivity.class.getName(), intent.getComponent().getClassName());
        ActivityController<WellanexReactActivity> controller = Robolectric.buildActivity(WellanexReactActivity.class, intent).setup();
        // Gives the new activity 300 ms of main-looper time to attach and start rendering.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        return controller;
    }

    private static ViewGroup content(ActivityController<WellanexReactActivity> controller) {
        return controller.get().findViewById(android.R.id.content);
    }

    /**
     * Depth-first search that checks the view itself before its children and returns the first
     * match in that order, or null.
     */
    private static View find(View view, Class<?> type) {
        if (type.isInstance(view)) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                View found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static boolean holds(View view, Class<?> type) {
        return find(view, type) != null;
    }

    @Test
    public void preloadStartsTheHostAndReportsIt() {
        preload(ARGS);
        assertNotNull(app.getReactHost().getCurrentReactContext());
    }

    @Test
    public void preloadRecreatesTheHostForOtherArgsOrAPlacedUpdateOnly() throws Exception {
        preload(ARGS);
        ReactHost first = app.getReactHost();
        // A second preload with the same args and no update keeps the same host instance.
        preload(ARGS);
        assertSame(first, app.getReactHost());

        // A bundle placed at CodePush/index.android.bundle in the files directory makes the next
        // preload drop the old host, whose context becomes null, and load the file's absolute path
        // instead.
        File update = new File(app.getFilesDir(), "CodePush/index.android.bundle");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), "// update".getBytes());
        preload(ARGS);
        assertNull(first.getCurrentReactContext());
        assertEquals(update.getAbsolutePath(), app.getReactHost().getCurrentReactContext().getSourceURL());

        ReactHost second = app.getReactHost();
        // A screenshot saved under args "{}" is discarded when a preload with those different args
        // recreates the host.
        app.saveScreenshot("Panel", "{}", Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888));
        preload("{}");
        assertNotSame(second, app.getReactHost());
        assertNull(app.getScreenshot("Panel", "{}"));
    }

    @Test
    public void navigateShowsTheShimmerThenCachesTheModulesScreenshotForTheNextLaunch() throws Exception {
        ActivityController<WellanexReactActivity> first = navigate();
        // On a first launch, with no cached screenshot, the shimmer placeholder is shown.
        assertTrue(holds(content(first), ShimmerView.class));
        // ReactSurfaceView is looked up by name; its first child is expected to be a TextView
        // naming the module and showing its args.
        ViewGroup surface = (ViewGroup) find(content(first), Class.forName("com.facebook.react.runtime.ReactSurfaceView"));
        String shown = ((TextView) surface.getChildAt(0)).getText().toString();
        assertTrue(shown, shown.startsWith("Panel ") && shown.contains("args=" + ARGS));

        // First wait for the screenshot to be cached, then for the shimmer to be removed, before
        // destroying the first screen.
        until(() -> app.getScreenshot("Panel", ARGS) != null);
        until(() -> !holds(content(first), ShimmerView.class));
        first.pause().stop().destroy();

        Bitmap cached = app.getScreenshot("Panel", ARGS);
        ActivityController<WellanexReactActivity> second = navigate();
        assertFalse(holds(content(second), ShimmerView.class));
        // On the second launch the last child of the content view is an ImageView holding the very
        // Bitmap instance the cache returned, and no shimmer is shown.
        ImageView cover = (ImageView) content(second).getChildAt(content(second).getChildCount() - 1);
        assertSame(cached, ((BitmapDrawable) cover.getDrawable()).getBitmap());
    }

    @Test
    public void navigateWithoutModuleNameAnswersInvalidModule() {
        // An empty module name is rejected with INVALID_MODULE, and no activity is started.
        DartExecutor.Reply reply = dart.call(CHANNEL, "navigateToReactNative", module("", ARGS));
        assertEquals("INVALID_MODULE", reply.errorCode);
        assertNull(shadowOf(app).getNextStartedActivity());
        // The screen itself, started without a module name, finishes quietly.
        assertTrue(Robolectric.buildActivity(WellanexReactActivity.class).setup().get().isFinishing());
    }

    @Test
    public void reactViewShowsTheModuleUntilDisposed() {
        PlatformView reactView = dart.createView("react_view", 1, module("Panel", ARGS));
        ViewGroup view = (ViewGroup) reactView.getView();
        assertTrue(view.getClass().getName().contains("React"));
        assertTrue(view.getChildCount() > 0);
        assertNotNull(app.getReactHost().getCurrentReactContext());
        PlatformView other = dart.createView("react_view", 2, module("Panel", ARGS));
        // Attaching the activity to the host lets the test check when the host lets go of it.
        app.getReactHost().onHostResume(dart.activity());

        // Disposing one view empties that view, but the host keeps the activity while the other
        // view is alive. Only disposing the last view clears the current activity.
        reactView.dispose();
        assertEquals(0, view.getChildCount());
        assertSame("the other view keeps the running host", dart.activity(), app.getReactHost().getCurrentReactContext().getCurrentActivity());
        other.dispose();
        assertNull(app.getReactHost().getCurrentReactContext().getCurrentActivity());
    }

    @Test
    public void screenshotCacheKeepsTheTenNewest() {
        // Eleven saves, M0 to M10, into a cache of ten evict M0, the oldest. M1 saved with null
        // args is then found with "", so null and empty args address the same entry.
        for (int i = 0; i <= 10; i++) {
            assertTrue(app.saveScreenshot("M" + i, null, Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888)));
        }
        assertNull(app.getScreenshot("M0", null));
        assertNotNull(app.getScreenshot("M1", ""));
        assertTrue(app.getScreenshotCacheInfo().startsWith("Screenshot Cache - Entries: 10/10,"));

        // clearScreenshot is true only when an entry was removed: a second clear of M10 and an
        // empty module name both give false.
        assertTrue(app.clearScreenshot("M10", null));
        assertFalse(app.clearScreenshot("M10", null));
        assertFalse(app.clearScreenshot("", null));
        assertTrue(app.getScreenshotCacheInfo().contains("Entries: 9/10"));
        assertTrue(app.clearAllScreenshots());
        assertNull(app.getScreenshot("M1", null));
        assertTrue(app.getScreenshotCacheInfo().contains("Entries: 0/10"));
    }
}
