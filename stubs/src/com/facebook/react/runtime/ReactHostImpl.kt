/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.runtime

import android.app.Activity
import android.content.Context
import android.content.res.AssetManager
import android.os.Bundle
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.TextView
import com.facebook.react.BaseReactPackage
import com.facebook.react.ReactHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSBundleLoaderDelegate
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.uimanager.events.EventDispatcher
import java.io.File

abstract class JSRuntimeFactory

abstract class BindingsInstaller

/** What the app gives its host: the bundle loader, the packages and where exceptions go. */
interface ReactHostDelegate {
    val jsBundleLoader: JSBundleLoader
    val reactPackages: List<ReactPackage>

    fun handleInstanceException(error: Exception)
}

/**
 * The bridgeless host. start() loads the delegate's bundle (read whole; the stand-in runs no JS) and
 * makes the packages' native modules available by name; a failure goes to the delegate.
 */
class ReactHostImpl(
    context: Context,
    private val mReactHostDelegate: ReactHostDelegate,
    componentFactory: ComponentFactory,
    allowPackagerServerAccess: Boolean,
    useDevSupport: Boolean,
) : ReactHost {
    private val reactContext = BridgelessReactContext(context, this)
    private val eventDispatcher = EventDispatcher()
    private val nativeModules = HashMap<String, NativeModule>()
    private var started = false
    internal var sourceURL: String? = null

    override val currentReactContext: ReactContext?
        get() = if (started) reactContext else null

    /**
     * Runs synchronously on the caller's thread and returns nothing, whereas the library's start
     * returns a task and starts the instance in the background; so here a bundle failure reaches
     * handleInstanceException before start returns.
     */
    @Synchronized
    override fun start() {
        if (started) return
        try {
            sourceURL = mReactHostDelegate.jsBundleLoader.loadScript(BundleReader())
            started = true
        } catch (e: Exception) {
            mReactHostDelegate.handleInstanceException(e)
        }
    }

    /** Drops the running instance and starts again with the delegate's current bundle loader. */
    @Synchronized
    override fun reload(reason: String) {
        // Also synchronous, unlike the library's reload, which returns a task.
        invalidate()
        start()
    }

    @Synchronized
    fun invalidate() {
        nativeModules.clear()
        sourceURL = null
        started = false
    }

    override fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface =
        ReactSurfaceImpl(context, moduleName, initialProps, this)

    override fun onHostResume(activity: Activity?) = reactContext.onHostResume(activity)

    override fun onHostPause(activity: Activity?) = reactContext.onHostPause()

    override fun onHostDestroy() = reactContext.onHostDestroy()

    override fun onHostDestroy(activity: Activity?) {
        if (activity === reactContext.getCurrentActivity()) onHostDestroy()
    }

    internal fun getEventDispatcher() = eventDispatcher

    /** The module of that name from the first package that has it, made once per instance. */
    @Synchronized
    internal fun getNativeModule(name: String): NativeModule? {
        if (!started) return null
        return nativeModules[name] ?: mReactHostDelegate.reactPackages.firstNotNullOfOrNull { reactPackage ->
            if (reactPackage is BaseReactPackage) reactPackage.getModule(name, reactContext)
            else reactPackage.createNativeModules(reactContext).firstOrNull { it.getName() == name }
        }?.also { nativeModules[name] = it }
    }

    private class BundleReader : JSBundleLoaderDelegate {
        override fun loadScriptFromAssets(assetManager: AssetManager, assetURL: String, loadSynchronously: Boolean) {
            assetManager.open(assetURL.removePrefix("assets://")).use { it.readBytes() }
        }

        override fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean) {
            File(fileName).readBytes()
        }
    }
}

/** The context that native modules and view managers get; it knows its host. */
class BridgelessReactContext(context: Context, private val mReactHost: ReactHostImpl) : ReactApplicationContext(context) {
    override fun getNativeModule(moduleName: String) = mReactHost.getNativeModule(moduleName)

    override fun getSourceURL() = mReactHost.sourceURL

    fun getEventDispatcher() = mReactHost.getEventDispatcher()
}

/** Shows one module with its initial props: starting it starts the host, stopping it unmounts the module's views. */
class ReactSurfaceImpl(
    private val context: Context,
    private val moduleName: String,
    private val initialProps: Bundle?,
    private val host: ReactHostImpl,
) : ReactSurface {
    private val view = ReactSurfaceView(context)

    override fun start() {
        host.start()
        view.removeAllViews()
        // In place of rendering JS, the view gets one TextView with the module name and, when
        // initialProps is not null, the Bundle's toString.
        view.addView(TextView(context).apply { text = listOfNotNull(moduleName, initialProps).joinToString(" ") })
    }

    override fun stop() = view.removeAllViews()

    override fun getView(): ViewGroup = view
}

class ReactSurfaceView(context: Context) : FrameLayout(context)
