package com.wellanex.app.filament.render.nr_render;

import android.content.Context;

import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.StandardMessageCodec;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;

import java.util.Map;

/** Registers NativeRenderView for the Dart side's view type and loads the renderer behind FilamentAppJni. */
public class NrRenderPlugin implements FlutterPlugin {

    static final String VIEW_TYPE = "com.wellanex.nr_render";

    static {
        System.loadLibrary("nr_render");
    }

    @Override
    public void onAttachedToEngine(FlutterPluginBinding binding) {
        final BinaryMessenger messenger = binding.getBinaryMessenger();
        binding.getPlatformViewRegistry().registerViewFactory(VIEW_TYPE, new PlatformViewFactory(StandardMessageCodec.INSTANCE) {
            @Override
            @SuppressWarnings("unchecked")
            public PlatformView create(Context context, int viewId, Object args) {
                return new NativeRenderView(context, viewId, (Map<String, Object>) args, messenger);
            }
        });
    }

    @Override
    public void onDetachedFromEngine(FlutterPluginBinding binding) {
    }
}
