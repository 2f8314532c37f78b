/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react

import android.app.Activity
import android.os.Bundle
import com.facebook.react.interfaces.fabric.ReactSurface

/** An activity that shows one React Native module through its delegate. */
abstract class ReactActivity : Activity() {
    /**
     * This stub's ReactActivity extends plain Activity, unlike React Native's, which extends
     * AppCompatActivity.
     */
    private val mDelegate: ReactActivityDelegate = createReactActivityDelegate()

    protected open fun getMainComponentName(): String? = null

    protected open fun createReactActivityDelegate() = ReactActivityDelegate(this, getMainComponentName())

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        mDelegate.onCreate(savedInstanceState)
    }

    override fun onResume() {
        super.onResume()
        mDelegate.onResume()
    }

    override fun onPause() {
        super.onPause()
        mDelegate.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mDelegate.onDestroy()
    }
}

/** Starts the module named by getMainComponentName with getLaunchOptions as its props, as the activity's content. */
open class ReactActivityDelegate(private val activity: Activity, private val mainComponentName: String?) {
    private var surface: ReactSurface? = null

    protected open fun getLaunchOptions(): Bundle? = null

    open fun getMainComponentName(): String? = mainComponentName

    protected open fun getReactNativeHost(): ReactNativeHost = (activity.application as ReactApplication).reactNativeHost

    open fun getReactHost(): ReactHost? = (activity.application as ReactApplication).reactHost

    open fun onCreate(savedInstanceState: Bundle?) {
        val appKey = getMainComponentName() ?: return
        // Always uses the ReactHost and fails if it is null, while React Native uses the
        // ReactNativeHost instead when bridgeless mode is off.
        val reactSurface = getReactHost()!!.createSurface(activity, appKey, getLaunchOptions())
        surface = reactSurface
        reactSurface.start()
        activity.setContentView(reactSurface.getView())
    }

    open fun onResume() {
        getReactHost()?.onHostResume(activity)
    }

    open fun onPause() {
        getReactHost()?.onHostPause(activity)
    }

    open fun onDestroy() {
        surface?.stop()
        surface = null
        getReactHost()?.onHostDestroy(activity)
    }
}
