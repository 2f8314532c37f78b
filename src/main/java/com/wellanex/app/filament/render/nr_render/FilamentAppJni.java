/*
 * Declares the native calls behind the renderer. createFilamentApp returns a long handle, and
 * every other call takes that handle first; NativeRenderView uses 0 to mean no app exists.
 */
package com.wellanex.app.filament.render.nr_render;

import android.view.Surface;

public class FilamentAppJni {
    // create
    public static native long createFilamentApp(Surface surface);

    /**
     * The array and its length travel together; callers here always pass the array's own length.
     */
    public static native void loadEnvData(long app, byte[] envData,int length);

    public static native void loadSkyboxData(long app, byte[] skyboxData,int length);

    public static native void loadGlbData(long app, byte[] glbData,int length,float scale);

    public static native boolean recreateSwapChain(long app, Surface surface);

    public static native void updateNativeViewSize(long app,int width, int height);

    public static native void render(long app,long frameTimeNanos);

    public static native boolean shutdown(long app);

    public static native void takeshot(long app);

    public static native void pan(long app,float x, float y, int action);
}
