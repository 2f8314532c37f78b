/*
 * Exposes the DorneLin TurboModule to JavaScript by forwarding each spec method, with its
 * arguments and promise, unchanged to the CodePushNativeModule passed in by DorneLinPackage.
 */
package com.dornelin

import com.dornelin.core.CodePushNativeModule
import com.facebook.react.bridge.Promise
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.annotations.ReactModule

@ReactModule(name = DorneLinModule.NAME)
class DorneLinModule (
  reactContext: ReactApplicationContext,
  private var mCodePushNativeModule: CodePushNativeModule
) : NativeDorneLinSpec(reactContext) {

  override fun getName(): String {
    // Must equal the name DorneLinPackage matches in getModule and registers in its module info,
    // or the module is never created.
    return NAME
  }


   override fun restartApp(onlyIfUpdateIsPending: Boolean, promise: Promise) {
    mCodePushNativeModule.restartApp(onlyIfUpdateIsPending, promise)
   }

   override fun clearUpdates() {
    mCodePushNativeModule.clearUpdates()
   }

   override fun overrideAppVersion(appVersion: String?) {
    mCodePushNativeModule.overrideAppVersion(appVersion)
   }

   override fun closeReactNative() {
    mCodePushNativeModule.closeReactNative()
   }

  companion object {
    const val NAME = "DorneLin"
  }
}
