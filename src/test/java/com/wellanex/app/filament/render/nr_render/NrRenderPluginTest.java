/*
 * Tests NativeRenderView, the platform view created for "com.wellanex.nr_render" with id 3, over
 * the channel named after that id. The view holds a native app handle, view.app, only between
 * surfaceCreated and surfaceDestroyed or dispose. Scene calls made without a handle answer an
 * error, and rendering reports onRenderStatusCallback to Dart. The choreographer is paused, so
 * frames run only when runFrames moves the main looper's clock. screenshot keeps running frames
 * until the PixelCopy answer arrives.
 */
package com.wellanex.app.filament.render.nr_render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Bitmap;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.view.PixelCopy;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import com.wellanex.pita_global.DartSide;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.plugin.common.MethodCall;
import java.time.Duration;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class NrRenderPluginTest {
    /**
     * The channel name ends in the view id that createView is given, 3.
     */
    private static final String CHANNEL = "com.wellanex.nr_render.3";
    /**
     * These are the first four bytes of a PNG signature; a screenshot's data is checked only
     * against this prefix.
     */
    private static final byte[] PNG = {(byte) 0x89, 'P', 'N', 'G'};

    private DartSide app;
    private NativeRenderView view;
    private SurfaceView surfaceView;
    private ShadowSurfaceView.FakeSurfaceHolder holder;

    @Before
    public void createView() {
        // Frames come as the clock moves, as vsync does on a device.
        ShadowChoreographer.setPaused(true);
        app = DartSide.launch();
        view = (NativeRenderView) app.createView("com.wellanex.nr_render", 3, new HashMap<String, Object>());
        surfaceView = (SurfaceView) view.getView();
        holder = shadowOf(surfaceView).getFakeSurfaceHolder();
    }

    @Test
    public void rendersTheSceneOnItsOwnChannelOnceTheSurfaceExists() {
        // The channel is registered as soon as the view exists, before any surface does.
        assertTrue(app.engine.getDartExecutor().channels().contains(CHANNEL));
        showSurface();
        // Showing the surface creates the native app, so the handle is no longer 0.
        assertNotEquals(0, view.app);

        assertEquals("success", send("onSkyboxData", new byte[] {1, 2}).kind);
        assertEquals("success", send("onEnvData", new byte[] {3}).kind);
        assertEquals("success", send("onSceneGLBData", scene()).kind);
        assertEquals("success", send("takeshot", null).kind);
        runFrames();
        // After the frames run, exactly one status has been sent, STATUS_RENDERING.
        assertEquals(1, statuses().size());
        assertEquals(NativeRenderView.STATUS_RENDERING, statuses().get(0).arguments);

        // A surface destroyed and created again (the app sent to the background and back) shows the scene again.
        destroySurface();
        showSurface();
        assertNotEquals(0, view.app);
        runFrames();
        // The recreated surface sends a second status, so the scene is rendered again without
        // being loaded again.
        assertEquals(2, statuses().size());

        DartExecutor.Reply shot = screenshot();
        assertEquals("success", shot.kind);
        // The screenshot answers a map whose "data" bytes begin with the PNG signature.
        assertArrayEquals(PNG, Arrays.copyOf(image(shot), 4));

        long handle = view.app;
        view.dispose();
        assertEquals(0, view.app);
        // shutdown answering false on the old handle shows that the app had already been ended.
        assertFalse("dispose has ended the app", FilamentAppJni.shutdown(handle));
        assertEquals("the disposed view no longer listens", "notImplemented", app.call(CHANNEL, "zoom", null).kind);
        // Destroying the surface after dispose leaves the handle at 0 and does not throw.
        destroySurface();
        assertEquals(0, view.app);
    }

    @Test
    public void ignoresCallsWhileThereIsNoSurface() {
        // Without a surface the load answers an error rather than being queued.
        assertEquals("error", send("onSceneGLBData", scene()).kind);
        showSurface();
        runFrames();
        assertEquals("the ignored load started no frames", 0, statuses().size());
        assertEquals("notImplemented", app.call(CHANNEL, "zoom", null).kind);

        send("onSceneGLBData", scene());
        runFrames();
        long handle = view.app;
        destroySurface();
        assertEquals(0, view.app);
        // The end of the surface has also ended the native app.
        assertFalse("the surface's end has ended the app", FilamentAppJni.shutdown(handle));
        assertEquals("error", send("onSceneGLBData", scene()).kind);
        runFrames();
        // After the surface is destroyed, loads answer an error again and no new status arrives;
        // the one status came from the load at the second send.
        assertEquals(1, statuses().size());
    }

    @Test
    @Config(shadows = FailedCopy.class)
    public void answersAnEmptyImageWhenTheCopyFails() {
        showSurface();
        DartExecutor.Reply shot = screenshot();
        assertEquals("success", shot.kind);
        // A failed copy still answers success, with an empty data array rather than an error.
        assertEquals(0, image(shot).length);
    }

    /** PixelCopy on a device whose surface has no frame to give. */
    @Implements(PixelCopy.class)
    public static class FailedCopy {
        @Implementation
        protected static void request(SurfaceView source, Bitmap dest, PixelCopy.OnPixelCopyFinishedListener listener, Handler handler) {
            // The failure is posted on the given handler, so the listener runs there, as a real
            // copy's listener would.
            handler.post(() -> listener.onPixelCopyFinished(PixelCopy.ERROR_SOURCE_NO_DATA));
        }
    }

    /** Lays the view out in the activity, then tells its holder's callbacks that the surface exists, as Android does. */
    private void showSurface() {
        // Setting the content view and running frames lays the view out, so the width and height
        // given below are those of the laid-out view.
        app.activity().setContentView(surfaceView);
        runFrames();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        // The surface change passes a TRANSLUCENT format and the view's laid-out size.
        holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, surfaceView.getWidth(), surfaceView.getHeight());
    }

    private void destroySurface() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** Dart's invokeMethod, its answer not waited for. */
    private DartExecutor.Reply send(String method, Object arguments) {
        return app.engine.getDartExecutor().callFromDart(CHANNEL, method, arguments);
    }

    /** Asks for a screenshot; the copy answers from its own thread while the screen keeps drawing frames. */
    private DartExecutor.Reply screenshot() {
        DartExecutor.Reply shot = send("screenshotImage", null);
        long end = System.currentTimeMillis() + 5000;
        // The loop stops after five seconds of real time; each round moves the main looper's clock
        // forward by 100 ms.
        while (shot.kind == null && System.currentTimeMillis() < end) {
            runFrames();
        }
        return shot;
    }

    private void runFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private List<MethodCall> statuses() {
        List<MethodCall> sent = app.sent(CHANNEL);
        // Only the render status calls are kept out of everything sent on the channel.
        sent.removeIf(call -> !call.method.equals("onRenderStatusCallback"));
        return sent;
    }

    private static Map<String, Object> scene() {
        Map<String, Object> scene = new HashMap<>();
        scene.put("data", new byte[] {4, 5, 6});
        // A scene is its GLB bytes plus a scale, here 2.
        scene.put("scale", 2);
        return scene;
    }

    private static byte[] image(DartExecutor.Reply reply) {
        return (byte[]) ((Map<?, ?>) reply.value).get("data");
    }
}
