/*
 * Shows the progress of an app upgrade in a single system notification, driven by calls from
 * Flutter. initNotification must run first: it stores the context and NotificationManager and
 * creates the low-importance channel that the notification uses. configureFlutterEngine then
 * registers a handler on a background task queue. Each "content" call carries a progress string
 * that shows, updates or, at 100, closes the notification. The builder field links these steps:
 * null means no notification is up, and updates are ignored until a show call sets it.
 */
package com.wellanex.narwalrobots.app_entry

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Handler
import android.os.Looper
import android.provider.Settings
import android.util.Log
import androidx.core.app.NotificationCompat
import io.flutter.embedding.engine.FlutterEngine
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.StandardMethodCodec
import java.util.concurrent.atomic.AtomicReference

class UpgradeNotificationHelper {

    private val tag = "UpgradeNotification"
    private var context: Context? = null
    private val NOTIFICATION_ID = 100
    private val CHANNEL_ID = "wellanex"
    private val MAX_PROGRESS = 100
    private val otaChannelName = "nr_app_upgrade.flutter.io/notificationBar"
    /**
     * Non-null only between the first show and the close at 100. It is shared by the background
     * handler and the delayed close on the main looper.
     */
    private var builder: NotificationCompat.Builder? = null
    /**
     * Held atomically because it is set on the caller's thread and read from the background queue
     * thread.
     */
    private val managerRef = AtomicReference<NotificationManager?>()
    private var channelOTA: MethodChannel? = null

    fun initNotification(context: Context) {
        this.context = context
        managerRef.set(context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
        createNotificationChannel()
    }

    /**
     * 创建升级进度使用的通知渠道
     */
    private fun createNotificationChannel() {
        // Notification channels exist only from API 26; on older versions the notification is
        // posted without one.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Low importance keeps the progress updates silent.
            val notificationChannel = NotificationChannel(
                CHANNEL_ID,
                "acme_notify", NotificationManager.IMPORTANCE_LOW
            )

            notificationChannel.setShowBadge(true)

            // 允许绕过勿扰模式
            notificationChannel.setBypassDnd(true)
            notificationChannel.canBypassDnd()

            // 锁屏界面上不显示这条通知
            notificationChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET)

            notificationChannel.enableVibration(false)
            notificationChannel.enableLights(false)
            managerRef.get()?.createNotificationChannel(notificationChannel)
        }
    }

    fun configureFlutterEngine(flutterEngine: FlutterEngine) {
        // The handler runs on this background queue rather than the platform thread. Only the
        // delayed close and the settings screen are moved to the main looper.
        val queue = flutterEngine.dartExecutor.binaryMessenger.makeBackgroundTaskQueue()
        channelOTA = MethodChannel(
            flutterEngine.dartExecutor.binaryMessenger,
            otaChannelName,
            StandardMethodCodec.INSTANCE,
            queue
        )
        channelOTA?.setMethodCallHandler { call, result ->
            if (call.method == "content") {
                // Progress comes as a string. For example, "0" or "-3" shows the notification,
                // "42" moves the bar to 42, and "100" moves it to 100 and closes it 500 ms later.
                // Blank or non-numeric values change nothing.
                val progress:String?  = call.argument<String>("progress")
                Log.d(
                    tag,
                    "channelOTA: ${Thread.currentThread().name} -----> $progress"
                )
                progress?.takeIf { it.isNotBlank() }?.let {
                    it.toIntOrNull()?.let{ progressValue ->
                        if (progressValue <= 0) {
                            showNotification()
                        } else {
                            updateNotification(progressValue)
                            // Values above 100 update the bar but never close it; only exactly 100
                            // does.
                            if (progressValue == MAX_PROGRESS) {
                                Handler(Looper.getMainLooper()).postDelayed({
                                    closeNotification()
                                }, 500)
                            }
                        }
                    }
                }

                // Every "content" call is answered with success, whether or not it changed the
                // notification.
                result.success("success")
            } else {
                result.notImplemented()
            }
        }
    }

    private fun closeNotification() {
        managerRef.get()?.cancel(NOTIFICATION_ID)
        // The next upgrade starts with a new notification.
        builder = null
    }

    private fun showNotification() {
        context?.also {
            // Only the first call builds and posts the notification. The builder is kept so that
            // later updates can reuse it, until the notification closes at 100.
            if (builder == null) {
                Log.d(tag, "showNotification...")

                val manager = managerRef.get()

                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && manager != null) {
                    val channel: NotificationChannel? = manager.getNotificationChannel(CHANNEL_ID)

                    // When the user has turned this channel off, its settings screen is opened on
                    // the main thread. The notification is still built and posted below.
                    if (channel != null && channel.importance == NotificationManager.IMPORTANCE_NONE) {
                        Handler(Looper.getMainLooper()).post {
                            // 打开通知渠道设置
                            val intent = Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                            // The context taken when posting: destroy may clear the field first.
                            intent.putExtra(Settings.EXTRA_APP_PACKAGE, it.packageName)
                            intent.putExtra(Settings.EXTRA_CHANNEL_ID, channel.id)
                            it.startActivity(intent)
                        }
                    }
                }

                // The launcher icon is looked up by name at run time and used as both the small
                // and the large icon.
                val resId = context!!.resources.getIdentifier(
                    "ic_launcher", "mipmap",
                    context!!.packageName
                )
                // Starts as a determinate bar at 0 of MAX_PROGRESS.
                val builder = NotificationCompat.Builder(it, CHANNEL_ID)
                    .setContentTitle("Acme-new.apk")
                    .setWhen(System.currentTimeMillis())
                    .setSmallIcon(resId)
                    .setLargeIcon(BitmapFactory.decodeResource(context!!.resources, resId))
                    .setAutoCancel(true)
                    .setProgress(MAX_PROGRESS, 0, false)
                this.builder = builder

                manager?.notify(NOTIFICATION_ID, builder.build())
            }
        }
    }

    /**
     * Reuses the stored builder and re-posts under the same ID, so the shown notification is
     * replaced rather than a new one added. Does nothing before a show or after a close.
     */
    private fun updateNotification(progress: Int) {
        managerRef.get()?.also { manager ->
            if (builder != null) {
                Log.d(tag, "updateNotification:$progress")
                builder?.setProgress(MAX_PROGRESS, progress, false)
                manager.notify(NOTIFICATION_ID, builder?.build())
            }
        }
    }

    /**
     * Stops Flutter calls from reaching this object and drops the context, without cancelling a
     * notification that is showing. A close already posted to the main looper still runs.
     */
    fun destroy() {
        channelOTA?.setMethodCallHandler(null)
        context = null
    }
}
