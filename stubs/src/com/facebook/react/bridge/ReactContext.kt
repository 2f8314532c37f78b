/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.bridge

import android.app.Activity
import android.content.Context
import android.content.ContextWrapper
import java.util.concurrent.CopyOnWriteArraySet

interface LifecycleEventListener {
    fun onHostResume()

    fun onHostPause()

    fun onHostDestroy()
}

/** A React Native context: passes the host's activity lifecycle on to its listeners. */
open class ReactContext(base: Context) : ContextWrapper(base) {
    private val lifecycleEventListeners = CopyOnWriteArraySet<LifecycleEventListener>()
    private var resumed = false
    /**
     * Held as a strong reference until onHostDestroy, whereas the library's context keeps the
     * activity in a WeakReference.
     */
    private var currentActivity: Activity? = null

    /** A listener added while the host is resumed hears onHostResume at once. */
    open fun addLifecycleEventListener(listener: LifecycleEventListener) {
        lifecycleEventListeners.add(listener)
        // Called at once on the caller's thread; the library posts this late onHostResume to the
        // UI queue thread.
        if (resumed) listener.onHostResume()
    }

    open fun removeLifecycleEventListener(listener: LifecycleEventListener) {
        lifecycleEventListeners.remove(listener)
    }

    fun onHostResume(activity: Activity?) {
        currentActivity = activity
        resumed = true
        lifecycleEventListeners.forEach { it.onHostResume() }
    }

    fun onHostPause() {
        resumed = false
        lifecycleEventListeners.forEach { it.onHostPause() }
    }

    fun onHostDestroy() {
        resumed = false
        lifecycleEventListeners.forEach { it.onHostDestroy() }
        currentActivity = null
    }

    fun getCurrentActivity(): Activity? = currentActivity

    /** The native module that JS gets by this name, or null. */
    open fun getNativeModule(moduleName: String): NativeModule? = null

    /** The URL of the loaded JS bundle. */
    open fun getSourceURL(): String? = null
}

open class ReactApplicationContext(context: Context) : ReactContext(context)

interface NativeModule {
    fun getName(): String
}

abstract class ReactContextBaseJavaModule(reactContext: ReactApplicationContext) : NativeModule

/** Marks a native module method that JS may call. */
annotation class ReactMethod

/** The JS caller's answer to an asynchronous native method. */
interface Promise {
    fun resolve(value: Any?)

    fun reject(code: String, throwable: Throwable?)
}

fun interface JSExceptionHandler {
    fun handleException(e: Exception)
}
