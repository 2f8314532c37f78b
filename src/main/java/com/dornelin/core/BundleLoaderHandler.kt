/*
 * Swaps the JS bundle loader used by the running React host and reloads the host. The constructor
 * fetches the host and its delegate from the context once; replaceJsBundleLoader then writes the
 * new loader into the delegate's jsBundleLoader field and triggers a reload.
 */
package com.dornelin.core

import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.ReactApplicationContext
import com.facebook.react.runtime.ReactHostImpl

class BundleLoaderHandler(mContext: ReactApplicationContext) {
  private var mContext : ReactApplicationContext
  private var mHostImpl : ReactHostImpl
  private var mReactHostDelegate : Any


  // The React host and its delegate are private, so they are reached via reflection.
  init {
    this.mContext = mContext
    // Looked up on the context's runtime class; if the field is absent, construction fails with
    // NoSuchFieldException.
    val mReactHost = mContext::class.java.getDeclaredField("mReactHost")
    mReactHost.isAccessible = true
    mHostImpl = mReactHost[mContext] as ReactHostImpl
    val rawReactHostDelegate = mHostImpl::class.java.getDeclaredField("mReactHostDelegate")
    rawReactHostDelegate.isAccessible = true
    mReactHostDelegate = rawReactHostDelegate[mHostImpl]
  }

  @Throws(IllegalAccessException::class, NoSuchFieldException::class)
  fun replaceJsBundleLoader(jsBundleLoader: JSBundleLoader) {
    val jsBundleLoaderField = mReactHostDelegate::class.java.getDeclaredField("jsBundleLoader")
    jsBundleLoaderField.isAccessible = true
    jsBundleLoaderField[mReactHostDelegate] = jsBundleLoader
    // The reload runs after the field is set, so the host uses the new loader.
    mHostImpl.reload("JsBundleLoader.reload()")
  }
}
