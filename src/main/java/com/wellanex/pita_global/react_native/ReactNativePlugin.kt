/*
 * Bridges a Flutter method channel to the React Native host held by the application. Flutter calls
 * preloadReactNative or navigateToReactNative, and each call gets an immediate success, error or
 * notImplemented reply. Preloading runs on a new thread, decides whether the current host must be
 * invalidated and replaced, then posts the host start to the main looper. The real outcome reaches
 * Flutter later as onReactNativePreloaded or onReactNativePreloadFailed on the same channel.
 * Navigation and preload both write deviceArgs, so whichever ran last decides whether the next
 * preload rebuilds the host, and onAttachedToEngine must run first because it creates the channel.
 */
package com.wellanex.pita_global.react_native

import android.content.Intent
import android.os.Handler
import android.os.Looper
import com.facebook.react.ReactHost
import com.facebook.react.runtime.ReactHostImpl
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel

/**
 * Flutter plugin that preloads the shared ReactHost on a background thread and opens
 * WellanexReactActivity. It reports the preload outcome back over the same channel.
 */
class ReactNativePlugin(val application: ReactApp) : FlutterPlugin, MethodChannel.MethodCallHandler {
    /**
     * Set in onAttachedToEngine; the notify methods read it, so reaching them before attachment
     * throws Kotlin's uninitialized-property exception.
     */
    private lateinit var channel: MethodChannel
    /**
     * A getter rather than a stored value, so every read asks the application afresh and sees
     * whatever host it holds after invalidateReactHost.
     */
    private val reactHost
        get() = application.reactHost
    /**
     * Null until navigation or preload runs; while it is null, only a bundle reload can force a
     * host rebuild.
     */
    private var deviceArgs: String? = null // 当前已启动的 deviceArgs
    private var cachedHost: ReactHost? = null

    companion object {
        /**
         * The Dart side must open its MethodChannel under this exact name for both the incoming
         * calls and the callbacks to match.
         */
        const val FLUTTER_CHANNEL = "wellanex/react_native"
        
        // 静态引用
        private var instance: ReactNativePlugin? = null
        
        /**
         * Null before the first attach and after detach; with several engines it holds whichever
         * attached last.
         */
        fun getInstance(): ReactNativePlugin? = instance
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        instance = this // 保存静态引用
        
        //这里进行注册平台插件
        flutterPluginBinding.platformViewRegistry
            .registerViewFactory("react_view", ReactViewFactory())

        // 这里进行方法调用通道的注册
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, FLUTTER_CHANNEL)
        // From here on, every call on this channel is delivered to onMethodCall.
        channel.setMethodCallHandler(this)
    }

    override fun onMethodCall(call: MethodCall, result: MethodChannel.Result) {
        android.util.Log.d("ReactNativePlugin", "onMethodCall: ${call.method}, arguments: ${call.arguments}")
        
        // Each branch replies through result exactly once; for preload the reply only means the
        // request was accepted, not that the host started.
        when(call.method){
            "preloadReactNative" -> {
                android.util.Log.d("ReactNativePlugin", "🚀 Starting React Native preload...")

                // A missing moduleName makes !! throw before any reply is sent; args may be null.
                val moduleName = call.argument<String>("moduleName")!!
                val args = call.argument<String>("args")
                preloadReactNative(moduleName, args)

                result.success(null)
            }
            "navigateToReactNative" -> {
                val moduleName = call.argument<String>("moduleName")!!
                val args = call.argument<String>("args")
                // Recorded before the empty-name check, so even a rejected navigation changes what
                // the next preload compares against.
                deviceArgs = args
                
                android.util.Log.d("ReactNativePlugin", "navigateToReactNative - moduleName: '$moduleName', args: '$args'")
                
                // Only the empty string is rejected; a blank name such as a single space reaches
                // the activity.
                if (moduleName.isEmpty()) {
                    android.util.Log.e("ReactNativePlugin", "Module name is empty!")
                    result.error("INVALID_MODULE", "Module name cannot be empty", null)
                    return
                }
                
                // Started whether or not a preload has finished.
                startReactNativeActivity(moduleName, args)
                result.success(null)
            }
            else -> {
                result.notImplemented()
            }
        }
    }

    /**
     * Returns at once; moduleName serves only for logging and clearScreenshot, and the outcome
     * reaches Flutter only through the notify callbacks.
     */
    private fun preloadReactNative(moduleName: String, args: String?) {
        android.util.Log.d("ReactNativePlugin", "=== Starting React Native preload process ===")
        android.util.Log.d("ReactNativePlugin", "Preloading module: '$moduleName' with args: '$args'")
        
        // Run in background
        Thread {
            try {
                // Hosts of any other type get no preload and are reported to Flutter as a failure.
                if (reactHost is ReactHostImpl) {
                    // Example: deviceArgs null and args "a" gives false unless the bundle needs
                    // reloading; "a" then "b" gives true; "a" then "a" gives false.
                    val needRecreate = (deviceArgs != null && deviceArgs != args) || application.isBundleNeedReload()
                    
                    if (needRecreate) {
                        android.util.Log.d("ReactNativePlugin", "Device args changed from '$deviceArgs' to '$args', recreating ReactHost")

                        // Taken while the getter still returns the current host, so this instance
                        // is the one invalidated before the application is told to drop it.
                        val oldReactHost = reactHost as ReactHostImpl

                        oldReactHost.invalidate()

                        application.invalidateReactHost()
                        application.clearScreenshot(moduleName, args)

                        // Recorded before the start is posted, so a later preload compares against
                        // these new args.
                        deviceArgs = args
                        cachedHost = application.reactHost
                        startReactHost()
                    }else{
                        deviceArgs = args
                        android.util.Log.d("ReactNativePlugin", "ReactHost already started, updating device args to: '$args'")
                        // A repeat preload with unchanged args still posts start on the same host
                        // and sends Flutter another success callback.
                        startReactHost()
                    }


                    
                } else {
                    android.util.Log.w("ReactNativePlugin", "ReactHost is not ReactHostImpl, skipping preload")
                    notifyPreloadFailed("ReactHost is not ReactHostImpl")
                }
                
                // Logged as soon as the start is posted, not when the host has started, and also
                // after the type-check failure.
                android.util.Log.d("ReactNativePlugin", "Preload completed for module: '$moduleName'")
            } catch (e: Exception) {
                // Catches failures in the invalidate and recreate steps on this thread; exceptions
                // from start itself are handled inside startReactHost.
                android.util.Log.e("ReactNativePlugin", "Failed to preload React Native engine for module '$moduleName'", e)
                notifyPreloadFailed("Failed to preload React Native engine: ${e.message}")
            }
        }.start()
    }

    private fun startReactHost() {
        // The cast runs on the caller's thread, so a wrong host type throws here and lands in
        // preloadReactNative's catch.
        val reactHostImpl = reactHost as ReactHostImpl
        android.util.Log.d("ReactNativePlugin", "ReactHost not initialized, starting ReactHost...")

        val handler = Handler(Looper.getMainLooper())
        handler.post {
            try {
                // Success is reported once start returns without throwing.
                reactHostImpl.start()

                // 启动成功后通知 Flutter
                notifyPreloadSuccess()
            } catch (e: Exception) {
                android.util.Log.e("ReactNativePlugin", "Failed to start ReactHost", e)
                // 启动失败通知 Flutter
                notifyPreloadFailed("Failed to start ReactHost: ${e.message}")
            }
        }
    }


    // 通知 Flutter 预加载成功
    private fun notifyPreloadSuccess() {
        android.util.Log.d("ReactNativePlugin", "🎉 Notifying preload success")
        
        // Channel calls must happen on the platform main thread, so this posts even when the
        // caller is already on it.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            channel.invokeMethod("onReactNativePreloaded", null)
        }
    }

    // 通知 Flutter 预加载失败
    private fun notifyPreloadFailed(reason: String) {
        android.util.Log.e("ReactNativePlugin", "💥 Notifying preload failed: $reason")
        
        // Reached from both the background thread and the main thread, hence the post; Flutter
        // receives the reason string as the only argument.
        val handler = Handler(Looper.getMainLooper())
        handler.post {
            channel.invokeMethod("onReactNativePreloadFailed", reason)
        }
    }


    private fun startReactNativeActivity(moduleName: String, args: String?) {
        android.util.Log.d("ReactNativePlugin", "Starting React Native activity with moduleName: $moduleName")

        val intent = Intent(application, WellanexReactActivity::class.java)
        // The context is the application, not an activity, and Android requires this flag to start
        // an activity from such a context.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.putExtra("moduleName", moduleName)
        intent.putExtra("args", args)
        application.startActivity(intent)
    }

    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        // After this no further calls arrive, and getInstance returns null.
        channel.setMethodCallHandler(null)
        instance = null // 清理静态引用
    }
}
