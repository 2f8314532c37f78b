/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.interfaces.fabric

import android.view.ViewGroup

/** One running React Native module and the view that shows it. */
interface ReactSurface {
    fun start()

    fun stop()

    fun getView(): ViewGroup?
}
