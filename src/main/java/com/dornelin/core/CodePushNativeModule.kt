package com.dornelin.core

import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext

/**
 * The work behind the DorneLin module's calls: reloads the host with the current bundle, clears
 * updates, overrides the app version and closes the React Native activity.
 */
class CodePushNativeModule(
  private val mReactContext: ReactApplicationContext,
  private val mCodePush: CodePush
) {
  /**
   * An update is pending when the bundle CodePush answers is not the one the host has loaded.
   */
  fun restartApp(onlyIfUpdateIsPending: Boolean, promise: Promise) {
    try {
      val bundleFile = mCodePush.getJSBundleFileInternal(mCodePush.mAssetsBundleFileName)
      if (onlyIfUpdateIsPending && bundleFile == mReactContext.getSourceURL()) {
        promise.resolve(false)
        return
      }
      val loader = if (bundleFile.startsWith("assets://")) {
        JSBundleLoader.createAssetLoader(mReactContext, bundleFile, true)
      } else {
        JSBundleLoader.createFileLoader(bundleFile)
      }
      BundleLoaderHandler(mReactContext).replaceJsBundleLoader(loader)
      promise.resolve(true)
    } catch (e: Exception) {
      promise.reject("RESTART_FAILED", e)
    }
  }

  fun clearUpdates() {
    mCodePush.clearUpdates()
  }

  fun overrideAppVersion(appVersion: String?) {
    CodePush.overrideAppVersion(appVersion)
  }

  fun closeReactNative() {
    mReactContext.getCurrentActivity()?.finish()
  }
}
