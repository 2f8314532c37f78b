/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.defaults

import android.app.Application
import com.facebook.react.ReactActivity
import com.facebook.react.ReactActivityDelegate
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.BindingsInstaller
import com.facebook.react.runtime.JSRuntimeFactory
import com.facebook.react.runtime.ReactHostDelegate
import com.facebook.react.runtime.hermes.HermesInstance

abstract class DefaultReactNativeHost protected constructor(application: Application) : ReactNativeHost(application) {
    protected open val isNewArchEnabled: Boolean
        get() = false

    protected open val isHermesEnabled: Boolean?
        get() = null
}

/**
 * The module path, runtime factory, bindings installer and TurboModule builder are dropped here;
 * the library's delegate passes them to its host.
 */
class DefaultReactHostDelegate(
    jsMainModulePath: String,
    override val jsBundleLoader: JSBundleLoader,
    override val reactPackages: List<ReactPackage> = emptyList(),
    jsRuntimeFactory: JSRuntimeFactory = HermesInstance(),
    bindingsInstaller: BindingsInstaller? = null,
    private val exceptionHandler: (Exception) -> Unit = {},
    turboModuleManagerDelegateBuilder: DefaultTurboModuleManagerDelegate.Builder,
) : ReactHostDelegate {
    override fun handleInstanceException(error: Exception) = exceptionHandler(error)
}

class DefaultTurboModuleManagerDelegate {
    class Builder
}

object DefaultComponentsRegistry {
    /** Registers nothing: the stand-in has no C++ component registry. */
    @JvmStatic
    fun register(componentFactory: ComponentFactory) {
    }
}

object DefaultNewArchitectureEntryPoint {
    /** Loads nothing: the stand-in has no native new-architecture library. */
    @JvmStatic
    fun load(turboModulesEnabled: Boolean, fabricEnabled: Boolean, bridgelessEnabled: Boolean) {
    }
}

/**
 * fabricEnabled is ignored here; the library's delegate uses it to choose the Fabric renderer.
 */
open class DefaultReactActivityDelegate(activity: ReactActivity, mainComponentName: String, fabricEnabled: Boolean) :
    ReactActivityDelegate(activity, mainComponentName)
