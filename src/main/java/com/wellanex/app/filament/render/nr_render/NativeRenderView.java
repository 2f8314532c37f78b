/*
 * Hosts a Filament scene as a Flutter platform view. The FilamentView's surface callbacks create
 * the native app when the surface appears and shut it down when it goes. A per-view MethodChannel
 * feeds skybox, environment and GLB bytes into the app and caches them, so a recreated surface
 * gets the same scene. Loading a model starts a Choreographer loop whose FrameScheduler renders
 * each frame and reports status 5 to Dart once per load. The app handle, the ready flag and the
 * cached data are shared by the surface callbacks, the channel handler, the touch listener and the
 * frame loop.
 */
package com.wellanex.app.filament.render.nr_render;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Choreographer;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.SurfaceHolder;
import android.view.View;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.platform.PlatformView;

import java.util.HashMap;
import java.util.Map;

public class NativeRenderView implements PlatformView {

    static final String CHANNEL_PREFIX = "com.wellanex.nr_render.";
    static final String TAG = "NativeRender";

    /**
     * A single instance, so removeFrameCallback in startSchedule, stopSchedule and
     * surfaceDestroyed can find whatever callback was posted before.
     */
    private FrameScheduler frameScheduler = new FrameScheduler();
    private final FilamentView surfaceView;
    /**
     * Set by startSchedule and cleared by stopSchedule; rendering and touch forwarding both
     * require it.
     */
    private boolean ready;
    /**
     * Native handle from createFilamentApp, or 0 while no surface exists; every native call here
     * is guarded by a check for 0.
     */
    public long app = 0;

    private MethodChannel mMethodChannel;
    private Choreographer choreographer;
    /**
     * The value sent with onRenderStatusCallback after the first frame of a newly loaded model.
     */
    static final int STATUS_RENDERING = 5;

    /**
     * Reset to false on each model load and set to true by the next rendered frame, so the status
     * goes to Dart once per load.
     */
    private boolean mModelRenderFinished = false;
    /** The scene last loaded, loaded again into the app of a recreated surface. */
    private byte[] skyboxData, envData, glbData;
    /**
     * The scale of the last GLB load, reused when the model is loaded again into a new app.
     */
    private float glbScale;
    private UiHelper uiHelper = new UiHelper();
    @SuppressLint("ClickableViewAccessibility")
    public  NativeRenderView(Context context, int id, Map<String, Object> params, BinaryMessenger messenger) {

        surfaceView = new FilamentView(context);
        surfaceView.setOnTouchListener(new TouchListener());
        // Puts the surface above the window and makes it translucent, so transparent pixels show
        // what lies beneath the view.
        surfaceView.setZOrderOnTop(true);
        surfaceView.setBackgroundColor(Color.TRANSPARENT);
        surfaceView.getHolder().setFormat(PixelFormat.TRANSLUCENT);
        surfaceView.setZOrderMediaOverlay(true);

        // Choreographer.getInstance belongs to the calling thread's looper, so the frame loop runs
        // on the thread that built this view.
        choreographer = Choreographer.getInstance();

        SurfaceHolder.Callback surfaceCallback = new SurfaceHolder.Callback() {
            @Override
            public void surfaceCreated(SurfaceHolder holder) {
                // A new native app is made for each created surface. surfaceDestroyed shuts it
                // down and resets app to 0; the scene loaded before is loaded again.
                app = FilamentAppJni.createFilamentApp(surfaceView.getHolder().getSurface());
                if (skyboxData != null) FilamentAppJni.loadSkyboxData(app, skyboxData, skyboxData.length);
                if (envData != null) FilamentAppJni.loadEnvData(app, envData, envData.length);
                // The model goes last, and mModelRenderFinished is reset, so Dart gets the
                // rendering status again after a recreate.
                if (glbData != null) {
                    mModelRenderFinished = false;
                    FilamentAppJni.loadGlbData(app, glbData, glbData.length, glbScale);
                    startSchedule();
                }
            }

            @Override
            public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
                // Width and height are in surface pixels; surfaceCreated has already set app by
                // the time this runs.
                FilamentAppJni.updateNativeViewSize(app,width,height);
            }

            @Override
            public void surfaceDestroyed(SurfaceHolder holder) {
                // dispose may already have shut the app down and set app to 0; the check prevents
                // a second shutdown.
                if (app != 0) {
                    FilamentAppJni.shutdown(app);
                    app = 0;
                }
                // Stops the loop until surfaceCreated reloads a model, or until Dart sends
                // onSceneGLBData with a surface present.
                choreographer.removeFrameCallback(frameScheduler);
            }
        };
        surfaceView.getHolder().addCallback(surfaceCallback);
        // One channel per platform view, so id 3 gives com.wellanex.nr_render.3.
        mMethodChannel = new MethodChannel(messenger, getChannelName(id));
        mMethodChannel.setMethodCallHandler((call, result) -> {
            // Calls made while no surface exists are answered with an error and their data is not
            // cached, so they are not replayed later.
            if (app == 0) {
                result.error("NO_SURFACE", "The render surface does not exist", null);
                return;
            }
            Log.d(TAG, "onMethodCallHandler"+call.method+ call.arguments());

            switch (call.method){
                case "onSkyboxData":
                    // The data is cached before loading, so a later surfaceCreated can load it
                    // again.
                    skyboxData = call.arguments();
                    FilamentAppJni.loadSkyboxData(app,skyboxData,skyboxData.length);
                    result.success(null);
                    break;
                case "onEnvData":
                    envData = call.arguments();
                    FilamentAppJni.loadEnvData(app,envData,envData.length);
                    result.success(null);
                    break;
                case "onSceneGLBData":
                    mModelRenderFinished = false;
                    // Arguments form a map: "data" holds the GLB bytes and "scale" is optional.
                    glbData= call.argument("data");
                    Float scale = 5.0f;
                    if (call.argument("scale")!=null){
                        try { //scale可能不是浮点类型，统一转成字符串后再解析
                            // Going through toString accepts Integer, Double or String: 2 gives
                            // 2.0f, "1.5" gives 1.5f, and "abc" keeps 5.0f.
                            scale = Float.valueOf( call.argument("scale").toString());
                        } catch (NumberFormatException e) {
                            //解析失败时保留默认值
                        }
                    }
                    glbScale = scale;
                    FilamentAppJni.loadGlbData(app,glbData,glbData.length,scale);
                    // Sets ready and (re)posts the frame loop, so the next frame renders the new
                    // model and sends the status.
                    startSchedule();
                    result.success(null);
                    break;
                case "takeshot":
                    // The result returns at once and does not wait for the native side.
                    FilamentAppJni.takeshot(app);
                    result.success(null);
                    break;
                // Every outcome answers with success; on a failed copy or an error, "data" is an
                // empty byte array, so Dart has to check the length instead of catching an error.
                case "screenshotImage":
                    // The copy answers on a background thread; replies go to Flutter on the main thread.
                    Handler main = new Handler(Looper.getMainLooper());
                    surfaceView.screenshotImage(new FilamentView.CallBack() {
                        @Override
                        public void onSuccess(final byte[] bitmapBytes) {
                            Map<String, Object> args = new HashMap<>();
                            args.put("data", bitmapBytes);
                            main.post(() -> result.success(args));
                        }

                        @Override
                        public void onFailure() {
                            final byte[] bitmapBytes  = new byte[0];
                            Map<String, Object> args = new HashMap<>();
                            args.put("data", bitmapBytes);
                            main.post(() -> result.success(args));
                        }

                        @Override
                        public void onError(Throwable tr) {
                            final byte[] bitmapBytes  = new byte[0];
                            Map<String, Object> args = new HashMap<>();
                            args.put("data", bitmapBytes);
                            main.post(() -> result.success(args));
                        }
                    });
                    break;
                default:
                    // Method names not listed above get notImplemented rather than an error.
                    result.notImplemented();
                    break;
            }
        });
    }

    @Override
    public View getView() {
        return surfaceView;
    }

    @Override
    public void dispose() {
        // The handler is cleared first, so no channel call can reach the app while or after it
        // shuts down.
        mMethodChannel.setMethodCallHandler(null);
        stopSchedule();
        if (app != 0) {
            FilamentAppJni.shutdown(app);
            app = 0;
        }
    }
    private void startSchedule() {
        // Turns on rendering and touch forwarding; stopSchedule is the only place that turns them
        // off.
        ready = true;
        // One frame loop at a time, however often a model is loaded.
        choreographer.removeFrameCallback(frameScheduler);
        choreographer.postFrameCallback(frameScheduler);
    }

    private void stopSchedule() {
        ready = false;
        choreographer.removeFrameCallback(frameScheduler);
    }

    private String getChannelName(int id) {
        return  CHANNEL_PREFIX + id;
    }

    /**
     * Relays surface events from UiHelper to the native app: a new Surface recreates its swap
     * chain and a resize updates its view size.
     */
    private class RenderCallback implements UiHelper.RendererCallback {

        @Override
        public void onNativeWindowChanged(Surface surface) {
            FilamentAppJni.recreateSwapChain(app,surface);
        }

        @Override
        public void onDetachedFromSurface() {
        }

        @Override
        public void onResized(int width, int height) {
            FilamentAppJni.updateNativeViewSize(app,width,height);
        }
    }
    /**
     * Maps ACTION_DOWN, MOVE and UP to pan phases 0, 1 and 2, using view-local coordinates; other
     * actions, such as CANCEL or extra pointers, are ignored.
     */
    private class TouchListener implements View.OnTouchListener {

        final static int PAN_BEGIN = 0, PAN_UPDATE = 1, PAN_END = 2;

        @Override
        public boolean onTouch(View view, MotionEvent event) {
            if (app != 0 && ready) {
                if (event.getAction() == MotionEvent.ACTION_DOWN) {
                    FilamentAppJni.pan(app,event.getX(), event.getY(), PAN_BEGIN);
                } else if (event.getAction() == MotionEvent.ACTION_MOVE) {
                    FilamentAppJni.pan(app,event.getX(), event.getY(), PAN_UPDATE);
                } else if (event.getAction() == MotionEvent.ACTION_UP) {
                    FilamentAppJni.pan(app,event.getX(), event.getY(), PAN_END);
                }
            }
            // Always consumes the event, even before a model is ready, so the view keeps receiving
            // the MOVE and UP events of the same gesture.
            return true;
        }
    }
    private class FrameScheduler implements Choreographer.FrameCallback {
        @Override
        public void doFrame(long frameTimeNanos) {
            // Reposted first, so the loop keeps running every frame until surfaceDestroyed or dispose
            // removes it, even while rendering is skipped because app is 0 or ready is false.
            choreographer.postFrameCallback(this);
            // Rendering waits for the first model load, since only startSchedule sets ready.
            if (app != 0 && ready) {
                FilamentAppJni.render(app,frameTimeNanos);
                // After a load, the first frame sends 5 to Dart; later frames only render until
                // the next load resets the flag.
                if (!mModelRenderFinished){
                    mModelRenderFinished  = true; //渲染完成
                    if (mMethodChannel!=null){
                        mMethodChannel.invokeMethod("onRenderStatusCallback",STATUS_RENDERING);
                    }
                }
            }
        }
    }
}
