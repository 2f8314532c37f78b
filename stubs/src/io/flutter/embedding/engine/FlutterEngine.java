/* Stand-in for the Flutter embedding (the engine is not served on Maven Central): only the members the app calls. */
package io.flutter.embedding.engine;

import android.content.Context;
import android.graphics.SurfaceTexture;
import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.plugins.FlutterPlugin;
import io.flutter.embedding.engine.plugins.PluginRegistry;
import io.flutter.plugin.platform.PlatformView;
import io.flutter.plugin.platform.PlatformViewFactory;
import io.flutter.plugin.platform.PlatformViewRegistry;
import io.flutter.view.TextureRegistry;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicLong;

public class FlutterEngine {
    /** Registers platform view factories; {@link #createView} plays the Dart side creating a view. */
    public static class PlatformViewsController implements PlatformViewRegistry {
        private final Map<String, PlatformViewFactory> factories = new TreeMap<>();

        @Override
        public boolean registerViewFactory(String viewTypeId, PlatformViewFactory factory) {
            return factories.putIfAbsent(viewTypeId, factory) == null;
        }

        public PlatformView createView(Context context, String viewType, int id, Object args) {
            return factories.get(viewType).create(context, id, args);
        }

        public Set<String> viewTypes() {
            return factories.keySet();
        }
    }

    /** Hands out SurfaceTextures with ids, as the engine's renderer does; it draws nothing. */
    public static class Renderer implements TextureRegistry {
        private final AtomicLong nextId = new AtomicLong();

        @Override
        public SurfaceTextureEntry createSurfaceTexture() {
            long id = nextId.getAndIncrement();
            SurfaceTexture texture = new SurfaceTexture((int) id);
            return new SurfaceTextureEntry() {
                @Override public SurfaceTexture surfaceTexture() { return texture; }
                @Override public long id() { return id; }
                @Override public void release() { texture.release(); }
            };
        }
    }

    private final DartExecutor dartExecutor = new DartExecutor();
    private final PlatformViewsController platformViewsController = new PlatformViewsController();
    private final Renderer renderer = new Renderer();
    private final PluginRegistry plugins;

    /**
     * Loads no native library and registers no plugin here; Flutter's engine constructor, by
     * default, registers the generated plugins.
     */
    public FlutterEngine(Context context) {
        plugins = new PluginRegistry(this, new FlutterPlugin.FlutterPluginBinding(context.getApplicationContext(), this));
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public PluginRegistry getPlugins() {
        return plugins;
    }

    public PlatformViewsController getPlatformViewsController() {
        return platformViewsController;
    }

    public Renderer getRenderer() {
        return renderer;
    }

    /**
     * This stub only detaches and removes the plugins; Flutter's engine also stops the Dart
     * isolate and releases its renderer.
     */
    public void destroy() {
        plugins.removeAll();
    }
}
