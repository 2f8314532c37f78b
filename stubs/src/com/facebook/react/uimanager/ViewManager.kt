/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.uimanager

import android.content.Context
import android.view.View
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.runtime.BridgelessReactContext
import com.facebook.react.uimanager.events.EventDispatcher

/** Makes the native views of one JS component and sets their props. */
abstract class ViewManager<T : View, C> {
    abstract fun getName(): String

    protected abstract fun createViewInstance(reactContext: ThemedReactContext): T

    open fun getDelegate(): ViewManagerDelegate<T>? = null

    open fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? = null

    /** Makes a view tagged reactTag, as the renderer does when JS mounts the component. */
    fun createView(reactTag: Int, reactContext: ThemedReactContext, props: ReactStylesDiffMap?): T {
        val view = createViewInstance(reactContext)
        view.id = reactTag
        if (props != null) updateProperties(view, props)
        return view
    }

    /** Hands each prop to the delegate, as the renderer does when JS sets props. */
    fun updateProperties(viewToUpdate: T, props: ReactStylesDiffMap) {
        // With no delegate every prop is dropped here, whereas the library falls back to the
        // manager's @ReactProp setters.
        val delegate = getDelegate() ?: return
        for ((name, value) in props.backingMap.entryIterator) delegate.setProperty(viewToUpdate, name, value)
    }
}

abstract class SimpleViewManager<T : View> : ViewManager<T, Any>()

interface ViewManagerDelegate<T : View> {
    fun setProperty(view: T, propName: String, value: Any?)
}

/** Takes the props every view has; the stand-in renderer has none (layout and style stay in JS). */
abstract class BaseViewManagerDelegate<T : View, U : ViewManager<T, *>>(@JvmField protected val mViewManager: U) :
    ViewManagerDelegate<T> {
    override fun setProperty(view: T, propName: String, value: Any?) {
    }
}

class ReactStylesDiffMap(val backingMap: ReadableMap)

/** The context a component's views get: the host's context with the activity's theme and the surface's id. */
class ThemedReactContext(
    val reactApplicationContext: ReactApplicationContext,
    base: Context,
    val moduleName: String?,
    val surfaceId: Int,
) : ReactContext(base) {
    override fun addLifecycleEventListener(listener: LifecycleEventListener) =
        reactApplicationContext.addLifecycleEventListener(listener)

    override fun removeLifecycleEventListener(listener: LifecycleEventListener) =
        reactApplicationContext.removeLifecycleEventListener(listener)
}

object UIManagerHelper {
    @JvmStatic
    fun getSurfaceId(context: Context): Int = (context as? ThemedReactContext)?.surfaceId ?: -1

    /** The running host's event dispatcher, or null when the context belongs to no host. */
    @JvmStatic
    fun getEventDispatcherForReactTag(context: ReactContext?, reactTag: Int): EventDispatcher? {
        // reactTag is ignored here; the library uses it to pick the Fabric or the legacy UI
        // manager's dispatcher.
        val appContext = (context as? ThemedReactContext)?.reactApplicationContext ?: context
        return (appContext as? BridgelessReactContext)?.getEventDispatcher()
    }
}
