/*
 * Drives the DorneLin native module through the application's running React host, the way
 * JavaScript would, and checks which bundle the host loads after each restart. Each test starts
 * the shared ReactHost and looks the module up by name, and restartApp answers straight away into
 * a recording promise. The bundle actually loaded is read back from the current context's source
 * URL and compared with the path that CodePush.getJSBundleFile chooses. The last test opens the
 * Panel activity and checks that closeReactNative finishes it.
 */
package com.dornelin;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import com.dornelin.core.CodePush;
import com.facebook.react.ReactHost;
import com.facebook.react.bridge.Promise;
import com.facebook.react.bridge.ReactApplicationContext;
import com.wellanex.pita_global.react_native.ReactApp;
import com.wellanex.pita_global.react_native.WellanexReactActivity;
import java.io.File;
import java.nio.file.Files;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** Plays the JS side of the DorneLin module. The app runs on FlutterApp, a ReactApp. */
@RunWith(RobolectricTestRunner.class)
public class DorneLinModuleTest {
    /**
     * The source URL the host reports when no downloaded bundle is in place; both getJSBundleFile
     * and the loaded context are compared with it.
     */
    private static final String ASSET_BUNDLE = "assets://index.android.bundle";

    /** What JS gets back from a promise. */
    static final class JsPromise implements Promise {
        Object value;
        String code;

        @Override public void resolve(Object value) { this.value = value; }

        @Override public void reject(String code, Throwable throwable) { this.code = code; }
    }

    private ReactApp app;
    private ReactHost host;
    private NativeDorneLinSpec dorneLin;

    @Before
    public void startHost() {
        app = (ReactApp) RuntimeEnvironment.getApplication();
        host = app.getReactHost();
        host.start();
        dorneLin = (NativeDorneLinSpec) host.getCurrentReactContext().getNativeModule("DorneLin");
    }

    /**
     * Reads the value right after the call, so the helper depends on restartApp resolving before
     * it returns; a rejection leaves null here.
     */
    private Object restartApp(boolean onlyIfUpdateIsPending) {
        JsPromise promise = new JsPromise();
        dorneLin.restartApp(onlyIfUpdateIsPending, promise);
        return promise.value;
    }

    private String loadedBundle() {
        return host.getCurrentReactContext().getSourceURL();
    }

    @Test
    public void restartAppLoadsAPlacedUpdateOnceAndClearUpdatesGoesBackToTheAsset() throws Exception {
        // With no file under CodePush in the files directory, a pending-only restart does nothing
        // and answers false, and the asset bundle stays loaded.
        assertEquals(false, restartApp(true));
        assertEquals(ASSET_BUNDLE, loadedBundle());

        // Writing a file to filesDir/CodePush/index.android.bundle is enough for getJSBundleFile
        // to prefer it over the asset.
        File update = new File(app.getFilesDir(), "CodePush/index.android.bundle");
        update.getParentFile().mkdirs();
        Files.write(update.toPath(), "// update".getBytes());
        assertEquals(update.getAbsolutePath(), CodePush.getJSBundleFile("index.android.bundle"));
        // The first restart answers true and loads the placed file; the next one answers false
        // because that bundle is no longer pending.
        assertEquals(true, restartApp(true));
        assertEquals(update.getAbsolutePath(), loadedBundle());
        assertEquals(false, restartApp(true));

        // After clearUpdates the asset counts as pending again, so one more restart answers true
        // and reloads it.
        dorneLin.clearUpdates();
        assertEquals(ASSET_BUNDLE, CodePush.getJSBundleFile("index.android.bundle"));
        assertEquals(true, restartApp(true));
        assertEquals(ASSET_BUNDLE, loadedBundle());

        dorneLin.overrideAppVersion("9.9.9");
        // The overridden version is read back through the CodePush instance built from the
        // deployment key string resource.
        assertEquals("9.9.9", CodePush.getInstance(app.getString(com.wellanex.pita_global.R.string.CodePushDeploymentKey), app).getAppVersion());
    }

    @Test
    public void restartAppRejectsOutsideARunningHost() {
        // This bare ReactApplicationContext is not the running host's context, so restartApp
        // rejects with RESTART_FAILED instead of resolving.
        ReactApplicationContext plain = new ReactApplicationContext(app);
        NativeDorneLinSpec module = (NativeDorneLinSpec) new DorneLinPackage("key").getModule("DorneLin", plain);
        JsPromise promise = new JsPromise();
        module.restartApp(false, promise);
        assertEquals("RESTART_FAILED", promise.code);
    }

    @Test
    public void closeReactNativeFinishesTheReactActivity() {
        // The Panel activity is opened before the call, so closeReactNative has a React activity
        // to finish.
        Intent intent = new Intent(app, WellanexReactActivity.class).putExtra("moduleName", "Panel");
        ActivityController<WellanexReactActivity> screen = Robolectric.buildActivity(WellanexReactActivity.class, intent).setup();
        dorneLin.closeReactNative();
        assertTrue(screen.get().isFinishing());
    }
}
