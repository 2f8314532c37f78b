/*
 * Entry activity that logs its creation and adds the React Native bridge plugin to each Flutter
 * engine it registers, before the generated plugins.
 */
package com.wellanex.pita_global

import android.os.Bundle
import android.util.Log
import com.wellanex.narwalrobots.app_entry.AppEntryMainActivity
import com.wellanex.pita_global.react_native.ReactApp
import com.wellanex.pita_global.react_native.ReactNativePlugin
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugins.GeneratedPluginRegistrant

class MainActivity: AppEntryMainActivity() {
    private val tag: String = "Global_MainActivity"

    override fun getTag(): String {
        return tag
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        Log.e(tag, "onCreate: -----")
    }

    override fun registerFlutterEngine(flutterEngine: FlutterEngine) {
        // The cast requires the application class to extend ReactApp, as FlutterApp does; any
        // other application class throws here.
        flutterEngine.plugins.add(ReactNativePlugin(this.application as ReactApp))
        GeneratedPluginRegistrant.registerWith(flutterEngine)
    }
}
