package com.wellanex.app.filament.render.nr_render;

import android.view.Surface;

/**
 * Connects a view's surface to the renderer. NativeRenderView only makes one and implements its
 * {@link RendererCallback}.
 */
public class UiHelper {

    public UiHelper() {
    }

    /** What the renderer is told when the surface it draws into changes. */
    public interface RendererCallback {
        void onNativeWindowChanged(Surface surface);

        void onDetachedFromSurface();

        void onResized(int width, int height);
    }
}
