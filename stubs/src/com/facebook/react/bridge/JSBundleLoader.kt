/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.bridge

import android.content.Context
import android.content.res.AssetManager

/** Where the JS bundle comes from. */
abstract class JSBundleLoader {
    /** Loads the bundle through the delegate and answers its source URL. */
    abstract fun loadScript(delegate: JSBundleLoaderDelegate): String

    companion object {
        @JvmStatic
        fun createAssetLoader(context: Context, assetUrl: String, loadSynchronously: Boolean): JSBundleLoader =
            object : JSBundleLoader() {
                override fun loadScript(delegate: JSBundleLoaderDelegate): String {
                    delegate.loadScriptFromAssets(context.assets, assetUrl, loadSynchronously)
                    return assetUrl
                }
            }

        @JvmStatic
        fun createFileLoader(fileName: String): JSBundleLoader =
            object : JSBundleLoader() {
                override fun loadScript(delegate: JSBundleLoaderDelegate): String {
                    delegate.loadScriptFromFile(fileName, fileName, false)
                    return fileName
                }
            }
    }
}

/** The runtime side that reads a bundle for its JS engine. */
interface JSBundleLoaderDelegate {
    fun loadScriptFromAssets(assetManager: AssetManager, assetURL: String, loadSynchronously: Boolean)

    fun loadScriptFromFile(fileName: String, sourceURL: String, loadSynchronously: Boolean)
}
