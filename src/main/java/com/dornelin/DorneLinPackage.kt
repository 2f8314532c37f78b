/*
 * Registers the DorneLin TurboModule with React Native and builds it on request. When asked for
 * that name, it gets the CodePush instance for the stored deployment key and this context, wraps
 * it in a CodePushNativeModule and hands that to a new DorneLinModule; any other name yields null.
 */
package com.dornelin

import com.dornelin.core.CodePush
import com.dornelin.core.CodePushNativeModule
import com.facebook.react.BaseReactPackage
import com.facebook.react.bridge.NativeModule
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.module.model.ReactModuleInfo
import com.facebook.react.module.model.ReactModuleInfoProvider

class DorneLinPackage(
        private var mDeploymentKey: String,
) : BaseReactPackage() {

  override fun getModule(name: String, reactContext: ReactApplicationContext): NativeModule? {
    return if (name == DorneLinModule.NAME) {
      val mCodePush = CodePush.getInstance(mDeploymentKey, reactContext)
      val mCodePushNativeModule = CodePushNativeModule(reactContext, mCodePush)
      DorneLinModule(reactContext, mCodePushNativeModule)
    }
    else {
      null
    }
  }

  override fun getReactModuleInfoProvider(): ReactModuleInfoProvider {
    return ReactModuleInfoProvider {

      val map = HashMap<String, ReactModuleInfo>()
      // Declares the module as a lazily created TurboModule with constants, under the same name
      // getModule matches.
      map[DorneLinModule.NAME] = ReactModuleInfo(
              DorneLinModule.NAME,
              DorneLinModule.NAME,
              false,  // canOverrideExistingModule
              false,  // needsEagerInit
              true,  // hasConstants
              false,  // isCxxModule
              true // isTurboModule
      )

      map
    }

  }
}
