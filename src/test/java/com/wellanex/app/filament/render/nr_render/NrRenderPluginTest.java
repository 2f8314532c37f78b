package com.wellanex.app.filament.render.nr_render;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.PixelFormat;
import android.os.Looper;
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
import java.util.stream.Collectors;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class NrRenderPluginTest {
    private static final String CHANNEL = "com.wellanex.nr_render.3";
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
        assertTrue(app.engine.getDartExecutor().channels().contains(CHANNEL));
        showSurface();
        assertNotEquals(0, view.app);

        send("onSkyboxData", new byte[] {1, 2});
        send("onEnvData", new byte[] {3});
        Map<String, Object> scene = new HashMap<>();
        scene.put("data", new byte[] {4, 5, 6});
        scene.put("scale", 2);
        send("onSceneGLBData", scene);
        runFrames();
        runFrames();
        List<MethodCall> sent = app.sent(CHANNEL);
        assertEquals(1, sent.size());
        assertEquals("onRenderStatusCallback", sent.get(0).method);
        assertEquals(NativeRenderView.STATUS_RENDERING, sent.get(0).arguments);

        DartExecutor.Reply shot = app.call(CHANNEL, "screenshotImage", null);
        assertEquals("success", shot.kind);
        byte[] png = (byte[]) ((Map<?, ?>) shot.value).get("data");
        assertArrayEquals(PNG, Arrays.copyOf(png, 4));
        assertEquals("notImplemented", app.call(CHANNEL, "zoom", null).kind);

        long handle = view.app;
        view.dispose();
        assertEquals(0, view.app);
        assertFalse("dispose ends the app", FilamentAppJni.shutdown(handle));
    }

    /** Lays the view out in the activity, then tells its holder's callbacks that the surface exists, as Android does. */
    private void showSurface() {
        app.activity().setContentView(surfaceView);
        shadowOf(Looper.getMainLooper()).idle();
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceCreated(holder);
        }
        holder.emitSurfaceChanged(PixelFormat.TRANSLUCENT, surfaceView.getWidth(), surfaceView.getHeight());
    }

    private void destroySurface() {
        for (SurfaceHolder.Callback callback : holder.getCallbacks()) {
            callback.surfaceDestroyed(holder);
        }
    }

    /** Dart's invokeMethod without awaiting: these methods never answer. */
    private DartExecutor.Reply send(String method, Object arguments) {
        return app.engine.getDartExecutor().callFromDart(CHANNEL, method, arguments);
    }

    private void runFrames() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }
}
