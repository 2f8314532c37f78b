package com.dornelin.core

import android.content.Context
import java.io.File

/**
 * The hot-update store. An installed update is the bundle file of the same name in the CodePush
 * folder of the app's files dir; without one the packaged asset bundle is used.
 */
class CodePush private constructor(private val mDeploymentKey: String, private val mContext: Context) {
  /** The bundle file name the app asked for last; restartApp loads that bundle. */
  var mAssetsBundleFileName = "index.android.bundle"
    private set

  private val updateFolder: File
    get() = File(mContext.filesDir, "CodePush")

  fun getJSBundleFileInternal(assetsBundleFileName: String): String {
    mAssetsBundleFileName = assetsBundleFileName
    val update = File(updateFolder, assetsBundleFileName)
    return if (update.isFile) update.absolutePath else "assets://$assetsBundleFileName"
  }

  fun clearUpdates() {
    updateFolder.deleteRecursively()
  }

  /** The app version reported with updates: the overridden one, else the package's versionName. */
  fun getAppVersion(): String? {
    return sAppVersion ?: mContext.packageManager.getPackageInfo(mContext.packageName, 0).versionName
  }

  companion object {
    @Volatile
    private var sCurrentInstance: CodePush? = null
    @Volatile
    private var sAppVersion: String? = null

    /**
     * One instance per application and deployment key; a call with another context or key
     * replaces it.
     */
    @JvmStatic
    @Synchronized
    fun getInstance(deploymentKey: String, context: Context): CodePush {
      val appContext = context.applicationContext
      return sCurrentInstance?.takeIf { it.mContext === appContext && it.mDeploymentKey == deploymentKey }
        ?: CodePush(deploymentKey, appContext).also { sCurrentInstance = it }
    }

    @JvmStatic
    fun getJSBundleFile(assetsBundleFileName: String): String {
      val instance = checkNotNull(sCurrentInstance) { "CodePush.getInstance must be called before getJSBundleFile" }
      return instance.getJSBundleFileInternal(assetsBundleFileName)
    }

    @JvmStatic
    fun overrideAppVersion(appVersion: String?) {
      sAppVersion = appVersion
    }
  }
}
