/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.soloader

import android.content.Context

/** Maps merged native libraries; the stand-in has none. */
interface ExternalSoMapping

object SoLoader {
    /** Loads nothing: the stand-in runtime needs no native library. */
    @JvmStatic
    fun init(context: Context, externalSoMapping: ExternalSoMapping?) {
    }
}
