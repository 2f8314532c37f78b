/*
 * Mounts MisaBexView through its view manager inside a live React activity and checks its load
 * event and play state as JavaScript would see them. Setup opens the Panel activity and wraps the
 * host's current context in a ThemedReactContext on that activity. It takes the first view manager
 * from MisaBexViewPackage in the app's package list and registers an event emitter that records
 * each event as tag, name and size. Loading runs on a background thread, so each test waits for it
 * before reading events or the play state.
 */
package com.misabex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.view.ViewGroup;
import com.facebook.react.PackageList;
import com.facebook.react.ReactHost;
import com.facebook.react.ReactPackage;
import com.facebook.react.bridge.JavaOnlyMap;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.uimanager.ReactStylesDiffMap;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.UIManagerHelper;
import com.facebook.react.uimanager.ViewManager;
import com.wellanex.pita_global.react_native.ReactApp;
import com.wellanex.pita_global.react_native.WellanexReactActivity;
import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the JS side of MisaBexView. The app runs on FlutterApp, a ReactApp. */
@RunWith(RobolectricTestRunner.class)
public class MisaBexViewTest {
    private ActivityController<WellanexReactActivity> screen;
    private ReactHost host;
    private ThemedReactContext context;
    private ViewManager<MisaBexView, ?> manager;
    /**
     * Copy-on-write, because the emitter may add events from the loading thread while the test
     * reads the list.
     */
    private final List<String> events = new CopyOnWriteArrayList<>();

    @Before
    @SuppressWarnings("unchecked")
    public void openPanel() {
        ReactApp app = (ReactApp) RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, WellanexReactActivity.class).putExtra("moduleName", "Panel");
        screen = Robolectric.buildActivity(WellanexReactActivity.class, intent).setup();
        host = app.getReactHost();
        ReactApplicationContext appContext = (ReactApplicationContext) host.getCurrentReactContext();
        // The 7 passed to the dispatcher lookup below matches the tag that mount gives createView,
        // so this view's events reach the recording emitter.
        context = new ThemedReactContext(appContext, screen.get(), "Panel", 1);
        for (ReactPackage reactPackage : new PackageList(app.getReactNativeHost()).getPackages()) {
            if (reactPackage instanceof MisaBexViewPackage) {
                // Only index 0 of the package's view managers is used, and it is cast to a
                // MisaBexView manager; if no package matches, manager stays null.
                manager = (ViewManager<MisaBexView, ?>) reactPackage.createViewManagers(appContext).get(0);
            }
        }
        UIManagerHelper.getEventDispatcherForReactTag(context, 7).registerEventEmitter(2,
                (surfaceId, tag, name, params) -> events.add(tag + " " + name + " " + params.getInt("width") + "x" + params.getInt("height")));
    }

    private MisaBexView mount(String path) {
        // The props mirror the JS source object, a path plus repeatCount, with the count passed as
        // a double the way JS numbers arrive.
        JavaOnlyMap props = JavaOnlyMap.of("source", JavaOnlyMap.of("path", path, "repeatCount", 2.0));
        return manager.createView(7, context, new ReactStylesDiffMap(props));
    }

    /**
     * Joins any live thread named PAGFile.LoadAsync for up to five seconds each; if loading has
     * not started yet or has already ended, nothing is waited for.
     */
    private static void waitForLoad() throws InterruptedException {
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread.getName().equals("PAGFile.LoadAsync")) thread.join(5000);
        }
    }

    @Test
    public void sourceLoadsTheFileReportsItsSizeAndPlaysUntilTheHostPauses() throws Exception {
        File image = new File(RuntimeEnvironment.getApplication().getCacheDir(), "anim.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            // The PNG is 30 by 20, so the load event must report 30x20 for tag 7.
            Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        MisaBexView view = mount("file://" + image.getAbsolutePath());
        waitForLoad();
        assertEquals(List.of("7 onImageLoaded 30x20"), events);
        assertTrue(view.isPlaying());

        ((ViewGroup) screen.get().findViewById(android.R.id.content)).addView(view);
        screen.pause();
        assertFalse(view.isPlaying());
        screen.resume();
        assertTrue(view.isPlaying());
    }

    @Test
    public void aMissingFileDispatchesNothingAndADetachedViewHearsNoLifecycle() throws Exception {
        // A path that does not exist gives no event and no playback.
        MisaBexView view = mount("file:///no/such/anim.pag");
        waitForLoad();
        assertTrue(events.isEmpty());
        assertFalse(view.isPlaying());

        ViewGroup content = screen.get().findViewById(android.R.id.content);
        // Adding and then removing the view detaches it, so after a manual play the host's pause
        // no longer stops it.
        content.addView(view);
        content.removeView(view);
        view.play();
        screen.pause();
        assertTrue(view.isPlaying());
    }
}
