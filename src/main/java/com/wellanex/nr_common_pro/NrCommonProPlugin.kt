/*
 * Bridges the Flutter method channel "nr_common_pro" to Android: it opens the Wi-Fi, Bluetooth and
 * location settings screens, reports location and Bluetooth state, checks for an installed
 * package, stores an environment string in shared preferences, reads a bundled build-time asset,
 * and forwards screenshots to Dart. onAttachedToEngine must run first, because it sets the
 * lateinit channel and context that every other method reads. onMethodCall dispatches on the
 * method name, and each branch answers through the Result. Screenshot events flow the other way,
 * from ScreenShotManager's listener through channel.invokeMethod. Detaching clears the handler and
 * stops listening.
 */
package com.wellanex.nr_common_pro

import android.bluetooth.BluetoothManager
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.location.LocationManager
import android.os.Build
import android.provider.Settings
import android.util.Log
import androidx.core.content.ContextCompat
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.ByteArrayOutputStream
import java.io.FileInputStream

class NrCommonProPlugin: FlutterPlugin, MethodCallHandler {
  /// The MethodChannel that handles the communication between Flutter and native Android
  ///
  /// This local reference serves to register the plugin with the Flutter Engine and unregister it
  /// when the Flutter Engine is detached from the Activity
  private lateinit var channel : MethodChannel

  /**
   * This is the application context, not an Activity, so the intents started below need
   * FLAG_ACTIVITY_NEW_TASK.
   */
  private lateinit var context: Context

  /**
   * Preferences file that setAppEnv writes the "appEnv" key into; any code reading that value must
   * open the same file name.
   */
  private val SHARED_PREFERENCES_NAME = "FlutterSharedPreferencesEnv"

  override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
    channel = MethodChannel(flutterPluginBinding.binaryMessenger, "nr_common_pro")
    this.context = flutterPluginBinding.applicationContext
    channel.setMethodCallHandler(this)
  }

  override fun onMethodCall(call: MethodCall, result: Result) {
    if (call.method == "openWifiSetting") {
      val intent = Intent("android.net.wifi.PICK_WIFI_NETWORK")
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      ContextCompat.startActivity(context, intent, null)
      result.success(true)
    } else if (call.method == "isGPSOpen") {
      val isGPSOpen = isGpsOpen()
      result.success(isGPSOpen)
    } else if (call.method == "stopScreenShotListener") {
        stopScreenShotListener()
        result.success(true)
    } else if (call.method == "setScreenShotListener") {
        initScreenShotListener()
        result.success(true)
    } else if (call.method == "openBlueSetting") {
        val intent = Intent(Settings.ACTION_BLUETOOTH_SETTINGS)
        intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
        ContextCompat.startActivity(context, intent, null)
        result.success(true)
    } else if (call.method == "isBluetoothOn") {
      result.success(isBluetoothOn())
    } else if (call.method == "openGps") {
      val intent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
      intent.flags = Intent.FLAG_ACTIVITY_NEW_TASK
      ContextCompat.startActivity(context, intent, null)
      result.success(true)
    } else if (call.method == "setAppEnv") {
      // Arguments are expected as a map. A null map or a missing "appEnv" key answers false rather
      // than an error.
      val arguments = call.arguments as Map<String, Any?>?
      if (arguments == null || !arguments.containsKey("appEnv")) {
          result.success(false)
          return
      }
        val preferences = context.getSharedPreferences(SHARED_PREFERENCES_NAME, Context.MODE_PRIVATE)
        if (preferences == null) {
            result.success(false)
            return
        }
      // Any value type is stored as its toString form. commit writes synchronously before true is
      // sent back.
      preferences.edit().putString("appEnv", arguments["appEnv"].toString()).commit()
      result.success(true)
    } else if (call.method == "isAlexaInstalled") {
      result.success(isAlexaInstalled())
    } else if (call.method == "getBuildTime") {
      try {
        // The trimmed contents of the asset build_time.txt are returned, and use closes the
        // reader. Any failure, including a missing asset, is reported to Dart as error code
        // "ERROR".
        val buildTime = context.assets
          .open("build_time.txt")
          .bufferedReader()
          .use { it.readText().trim() }
        result.success(buildTime)
      } catch (e: Exception) {
        result.error("ERROR", "Failed to read build time", null)
      }
    } else {
      result.notImplemented()
    }
  }

  override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
    channel.setMethodCallHandler(null)
    // Stopping here keeps screenshot callbacks from reaching a channel whose engine has detached.
    stopScreenShotListener()
  }

    private fun initScreenShotListener(){
        // newInstance may return null. In that case no listener is registered, yet the caller
        // still receives true.
        ScreenShotManager.newInstance(context)
            ?.setListener(object : ScreenShotManager.OnScreenShotListener{
                override fun onShot(imagePath: String?) {
                    try {
                        if (imagePath != null) {
                            val imageData = readStream(imagePath)
                            // Dart receives the file's full bytes. A null path sends an empty
                            // array, so an event arrives either way, and failures while reading or
                            // sending are only printed.
                            channel.invokeMethod("onTakeScreenShot",imageData)
                        }else{
                            channel.invokeMethod("onTakeScreenShot",ByteArray(0))
                        }
                    } catch (e: Exception) {
                        e.printStackTrace()
                    }
                }
            })?.startListen()
    }

    private fun stopScreenShotListener(){
        // The manager is obtained again through newInstance instead of from a stored reference.
        ScreenShotManager.newInstance(context)?.stopListen()
    }

    /**
     * Copies the file in 1024-byte chunks. For example, a 2500-byte file takes reads of 1024, 1024
     * and 452 bytes before read returns -1.
     */
    private fun readStream(imagePath: String): ByteArray {
        val inputStream = FileInputStream(imagePath)
        val outputStream = ByteArrayOutputStream()
        val buffer = ByteArray(1024)
        var len: Int
        while (inputStream.read(buffer).also { len = it } != -1) {
            outputStream.write(buffer, 0, len)
        }
        outputStream.close()
        inputStream.close()
        return outputStream.toByteArray()
    }

    private fun isGpsOpen(): Boolean {
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // From API 28 the single system location switch is used. Older versions treat location as
        // on if either the GPS or the network provider is enabled.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            locationManager.isLocationEnabled
        } else {
            val enabledGPS =
                locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
            val enabledWIFI =
                locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
            enabledGPS || enabledWIFI
        }
    }

  private fun isAlexaInstalled(): Boolean {
    val pm : PackageManager = context.packageManager
    return try {
      // Flags 0 asks for no extra package details. Only the NameNotFoundException tells an
      // installed package from a missing one.
      pm.getPackageInfo("com.amazon.dee.app", 0)
      true
    } catch (e: PackageManager.NameNotFoundException) {
      false
    }
  }

    private fun isBluetoothOn(): Boolean {
        return try {
            // The as? cast and the null-safe chain turn a missing service or adapter into null,
            // which the == true comparison maps to false. Any other exception is logged and also
            // yields false.
            val bluetoothManager = context.getSystemService(Context.BLUETOOTH_SERVICE) as? BluetoothManager
            val bluetoothAdapter = bluetoothManager?.adapter
            bluetoothAdapter?.isEnabled == true
        } catch (e: Exception) {
            Log.e("NrCommonProPlugin", "isBluetoothOn error: ${e.message}")
            false
        }
    }

}
