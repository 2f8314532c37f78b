/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react

import android.app.Activity
import android.content.Context
import android.os.Bundle
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.bridge.ReactContext
import com.facebook.react.interfaces.fabric.ReactSurface
import com.facebook.react.module.model.ReactModuleInfoProvider
import com.facebook.react.uimanager.ViewManager

interface ReactApplication {
    val reactNativeHost: ReactNativeHost
    val reactHost: ReactHost?
}

/** Runs the app's JS bundle and its surfaces, and passes the activity lifecycle on. */
interface ReactHost {
    /** The running instance's context, or null before start. */
    val currentReactContext: ReactContext?

    fun start()

    fun reload(reason: String)

    fun createSurface(context: Context, moduleName: String, initialProps: Bundle?): ReactSurface

    fun onHostResume(activity: Activity?)

    fun onHostPause(activity: Activity?)

    fun onHostDestroy()

    fun onHostDestroy(activity: Activity?)
}

interface ReactPackage {
    fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule>

    fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>>
}

/** A package that makes each of its modules on demand by name. */
abstract class BaseReactPackage : ReactPackage {
    abstract fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule?

    abstract fun getReactModuleInfoProvider(): ReactModuleInfoProvider

    override fun createNativeModules(reactContext: ReactApplicationContext): List<NativeModule> =
        getReactModuleInfoProvider().getReactModuleInfos().keys.mapNotNull { getModule(it, reactContext) }

    override fun createViewManagers(reactContext: ReactApplicationContext): List<ViewManager<*, *>> = emptyList()
}
