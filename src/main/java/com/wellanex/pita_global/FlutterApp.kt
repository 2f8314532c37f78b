/*
 * Starts Flutter's loader, the video kit plugin and a file-based log when the application is
 * created, then hands the video plugin a callback that writes its messages into that log and
 * reports the app environment. The environment comes from a Flutter shared-preferences file first,
 * then from manifest metadata, and is "develop" if neither has it.
 */
package com.wellanex.pita_global

import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import androidx.multidex.MultiDex
import com.wellanex.clog.Clogan
import com.wellanex.pita_global.react_native.ReactApp
import com.video.nr_video_kit.NRVideoKitPlugin
import io.flutter.FlutterInjector
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

class FlutterApp : ReactApp() {

  private var SHARED_PREFERENCES_NAME = "FlutterSharedPreferencesEnv"

  override fun onCreate() {
    super.onCreate()
    MultiDex.install(this);
    val flutterLoader = FlutterInjector.instance().flutterLoader()
    flutterLoader.startInitialization(this);
    NRVideoKitPlugin.setApplication(this);
    // The log file must be opened before the callback below is registered, because that callback
    // writes through Clogan.
    Clogan.openFile(File(cacheDir, "WellanexLogs").absolutePath)
    NRVideoKitPlugin.setLogCallback(object : NRVideoKitPlugin.NRVideoKitPluginCallback {
      override fun writeLog(level: Int, message: String?) {
        // Null messages from the plugin are dropped rather than logged.
        message?.let {
          log(level, it)
        }
      }

      override fun getAppEnv(): String {
        return getAppEnvironment()
      }
    })
  }

  fun log(level: Int, message: String){
    val date = Date()
    // Each line is prefixed with local time to milliseconds, so entries from the plugin can be
    // ordered in the log.
    Clogan.writeLog(level, "[${SimpleDateFormat("yyyy-MM-dd HH:mm:ss:SSS", Locale.getDefault()).format(date)}] $message")
  }

  private fun getAppEnvironment(): String {
    var appEnvironment = getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
      .getString("appEnv", "")


    // Null and empty stored values both fall through to the manifest's "app_env" metadata.
    if (appEnvironment.isNullOrEmpty()) {
      val app: ApplicationInfo = packageManager.getApplicationInfo(
        packageName,
        PackageManager.GET_META_DATA
      )
      appEnvironment = app.metaData.getString("app_env")
    }

    return appEnvironment ?: "develop"
  }
}
