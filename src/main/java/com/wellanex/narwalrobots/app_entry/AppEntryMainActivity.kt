package com.wellanex.narwalrobots.app_entry

import android.content.Intent
import android.os.Bundle
import com.wellanex.pita_global.MessageTranslator
import io.flutter.embedding.android.FlutterActivity
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel

/**
 * The app's Flutter activity: the subclass registers the plugins; this joins the upgrade
 * notification and hands tapped push messages (launch intent and each new intent) to Flutter.
 */
abstract class AppEntryMainActivity : FlutterActivity() {
    private val upgradeNotificationHelper = UpgradeNotificationHelper()
    private var pushChannel: MethodChannel? = null

    abstract fun getTag(): String

    abstract fun registerFlutterEngine(flutterEngine: FlutterEngine)

    override fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        super.configureFlutterEngine(flutterEngine)
        registerFlutterEngine(flutterEngine)
        upgradeNotificationHelper.initNotification(this)
        upgradeNotificationHelper.configureFlutterEngine(flutterEngine)
        pushChannel = MethodChannel(flutterEngine.dartExecutor.binaryMessenger, PUSH_CHANNEL)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        MessageTranslator.messageToFlutter(intent, pushChannel)
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        MessageTranslator.messageToFlutter(intent, pushChannel)
    }

    override fun onDestroy() {
        upgradeNotificationHelper.destroy()
        super.onDestroy()
    }

    companion object {
        const val PUSH_CHANNEL = "jpush_global_flutter"
    }
}
