/*
 * Application base that runs React Native on the new architecture with Hermes, loading its JS
 * bundle from the path CodePush reports. A DefaultReactNativeHost is built at construction and
 * supplies the bundle path, package list and debug flag; the ReactHost is built lazily from it on
 * first read and again after invalidateReactHost clears it, which callers do when
 * isBundleNeedReload sees a new bundle path. onCreate initialises SoLoader and the
 * new-architecture entry point, which must happen before reactHost is first read. A screenshot
 * cache is reached through thin delegating methods and trimmed on low memory.
 */
package com.wellanex.pita_global.react_native

import android.graphics.Bitmap
import android.util.Log
import com.aliyun.iot.aep.sdk.framework.AApplication
import com.dornelin.core.CodePush
import com.facebook.react.PackageList
import com.facebook.react.ReactApplication
import com.facebook.react.ReactHost
import com.facebook.react.ReactNativeHost
import com.facebook.react.ReactPackage
import com.facebook.react.bridge.JSBundleLoader
import com.facebook.react.bridge.JSExceptionHandler
import com.facebook.react.defaults.DefaultComponentsRegistry
import com.facebook.react.defaults.DefaultNewArchitectureEntryPoint
import com.facebook.react.defaults.DefaultReactHostDelegate
import com.facebook.react.defaults.DefaultReactNativeHost
import com.facebook.react.defaults.DefaultTurboModuleManagerDelegate
import com.facebook.react.fabric.ComponentFactory
import com.facebook.react.runtime.ReactHostImpl
import com.facebook.react.runtime.hermes.HermesInstance
import com.facebook.react.soloader.OpenSourceMergedSoMapping
import com.facebook.soloader.SoLoader
import com.wellanex.pita_global.R
import java.util.concurrent.atomic.AtomicReference

open class ReactApp : AApplication(), ReactApplication, JSExceptionHandler {
    /**
     * Updated on every bundle-file request from the host; isBundleNeedReload compares the current
     * CodePush path against it.
     */
    var mBundleFilePath: String? = null
    /**
     * Name handed to CodePush to resolve the bundle path.
     */
    internal var mBundleFileName = "index.android.bundle"

    private val reactNativeHostRef = AtomicReference<ReactNativeHost>()
    /**
     * Null until reactHost is first read, and again after invalidateReactHost.
     */
    private val reactHostRef = AtomicReference<ReactHost>()

    // Screenshot cache manager instance
    private val screenshotCacheManager = ScreenshotCacheManager.getInstance()

    /**
     * Runs before onCreate, so reactNativeHost is never null once the object exists.
     */
    init {
        // Initialize ReactNativeHost in constructor
        initializeReactNativeHost()
    }

    /**
     * Create a new DefaultReactNativeHost instance
     */
    private fun createReactNativeHost(): ReactNativeHost {
        return object : DefaultReactNativeHost(this) {
            override val isHermesEnabled: Boolean = true
            override val isNewArchEnabled: Boolean = true

            override fun getPackages(): List<ReactPackage> {
                return PackageList(this).packages.toMutableList()
            }

            override fun getJSBundleFile(): String {
                // Recording the path at each request keeps mBundleFilePath matching the bundle
                // last resolved; the !! throws if CodePush returns null.
                mBundleFilePath = getReactNativeBundlePath()
                Log.d("ReactApp", "Loading bundle file: $mBundleFileName, path: $mBundleFilePath")
                return mBundleFilePath!!
            }

            override fun getUseDeveloperSupport(): Boolean {
                // Because this is false, createReactHost passes false as the host's debug flag.
                return false
            }
        }
    }



    private fun createReactHost(): ReactHost {

        // 从 reactNativeHost 中获取信息

        val jsBundleFile: String? = try {
            // getDeclaredMethod finds this only because the anonymous host above overrides
            // getJSBundleFile; the method is protected, hence setAccessible. Any failure leaves
            // null, which selects the asset fallback below.
            val method = reactNativeHost.javaClass.getDeclaredMethod("getJSBundleFile")
            method.isAccessible = true
            method.invoke(this.reactNativeHost) as String?
        } catch (e: Exception) {
            Log.e("ReactApp", "Failed to get JS bundle file via reflection", e)
            null
        }

        @Suppress("UNCHECKED_CAST")
        val packages: List<ReactPackage> = try {
            // Same lookup for the overridden getPackages; on failure the host starts with no
            // packages.
            val method = reactNativeHost.javaClass.getDeclaredMethod("getPackages")
            method.isAccessible = true
            method.invoke(this.reactNativeHost) as List<ReactPackage>
        } catch (e: Exception) {
            Log.e("ReactApp", "Failed to get packages via reflection", e)
            emptyList()
        }
        val isDebugMode = reactNativeHost.useDeveloperSupport

        // 构造 jsBundleLoader

        val jsBundleLoader = if (jsBundleFile != null) {
            // Determine bundle loader based on file path
            if (jsBundleFile.startsWith("assets://")) {
                JSBundleLoader.createAssetLoader(this.applicationContext, jsBundleFile, true)
            } else {
                JSBundleLoader.createFileLoader(jsBundleFile)
            }
        } else {
            // Fallback to assets
            JSBundleLoader.createAssetLoader(this.applicationContext, "assets://" + "index.android.bundle", true)
        }

        // 构建 ReactHostDelegate

        val defaultTurboModuleManagerDelegateBuilder = DefaultTurboModuleManagerDelegate.Builder()
        val jsRuntimeFactory = HermesInstance()
        val delegate = DefaultReactHostDelegate(
            jsMainModulePath = "index",
            jsBundleLoader = jsBundleLoader,
            reactPackages = packages,
            jsRuntimeFactory = jsRuntimeFactory,
            bindingsInstaller = null,
            exceptionHandler = { exception -> handleException(exception) },
            turboModuleManagerDelegateBuilder = defaultTurboModuleManagerDelegateBuilder
        )

        val componentFactory = ComponentFactory()
        // Default Fabric components are registered on this factory before the host receives it.
        DefaultComponentsRegistry.register(componentFactory)

        return ReactHostImpl(
            this.applicationContext,
            delegate,
            componentFactory,
            true,
            isDebugMode
        )
    }

    /**
     * Initialize ReactNativeHost instance
     */
    private fun initializeReactNativeHost() {
        val newHost = createReactNativeHost()
        reactNativeHostRef.set(newHost)
    }

    override val reactNativeHost: ReactNativeHost
        get() = reactNativeHostRef.get()

    override val reactHost: ReactHost
        get() = synchronized(reactHostRef) {
            // One host even when the preload thread and the main thread ask at once.
            if (reactHostRef.get() == null) {
                // The built host is returned on every later read until invalidateReactHost;
                // building it calls getJSBundleFile, which refreshes mBundleFilePath.
                reactHostRef.set(createReactHost())
            }
            reactHostRef.get()
        }

    override fun onCreate() {
        super.onCreate()
        // 初始化 SoLoader
        SoLoader.init(this, OpenSourceMergedSoMapping)

        // 加载新架构支持
        DefaultNewArchitectureEntryPoint.load(
            true,
            true,
            true
        )

        Log.d("ReactApp", "ReactApp initialized successfully")

        // 输出截图缓存信息
        Log.d("ReactApp", screenshotCacheManager.getCacheInfo())
    }

    /**
     * 全局异常处理函数，用于处理 React Native 运行时异常
     *
     * @param e JS 异常对象
     * 功能：捕获 JS 端未处理的异常并输出调试信息
     */
    override fun handleException(e: Exception) {
        Log.e("ReactApp", "React Native exception occurred", e)
    }

    /**
     * 获取 React Native 原生插件 .bundle 文件路径
     */
    fun getReactNativeBundlePath(): String? {
        // The CodePush instance is set up with the deployment key before the static path lookup
        // below uses it.
        val codePushDeploymentKey = getString(R.string.CodePushDeploymentKey)
        CodePush.getInstance(codePushDeploymentKey, applicationContext)
        return CodePush.getJSBundleFile(mBundleFileName)
    }

    /**
     * 判断 Bundle 是否已更新
     * (如果已更新，则需要重新加载 ReactHost)
     */
    fun isBundleNeedReload(): Boolean {
        // Also creates the CodePush instance each call; if the host last loaded one path and
        // CodePush now reports another, or nothing has loaded yet and a path exists, this is true.
        return getReactNativeBundlePath() != mBundleFilePath
    }

    /**
     * Invalidate current ReactHost instance (for Bundle update or Debug mode switch)
     *
     * The next access to reactHost will create a new one with the current configuration.
     */
    fun invalidateReactHost() {
        // Only drops the reference: the old host is not destroyed here, and reactNativeHost with
        // its recorded path stays.
        reactHostRef.set(null)
    }

    // ==================== Screenshot Cache Operations ====================

    /**
     * Save screenshot for specific module and args combination to global memory cache
     */
    fun saveScreenshot(moduleName: String, args: String?, bitmap: Bitmap): Boolean {
        // Entries are keyed by module name together with args, which may be null.
        return screenshotCacheManager.saveScreenshot(moduleName, args, bitmap)
    }

    /**
     * Get screenshot for specific module and args combination
     */
    fun getScreenshot(moduleName: String, args: String?): Bitmap? {
        return screenshotCacheManager.getScreenshot(moduleName, args)
    }

    /**
     * Clear screenshot cache for specific module and args combination
     */
    fun clearScreenshot(moduleName: String, args: String?): Boolean {
        return screenshotCacheManager.clearScreenshot(moduleName, args)
    }

    /**
     * Clear all screenshots
     */
    fun clearAllScreenshots(): Boolean {
        return screenshotCacheManager.clearAllScreenshots()
    }

    /**
     * Get cache information for debugging
     */
    fun getScreenshotCacheInfo(): String {
        return screenshotCacheManager.getCacheInfo()
    }

    /**
     * Perform memory cleanup
     */
    fun performMemoryCleanup(): String {
        return screenshotCacheManager.performMemoryCleanup()
    }

    /**
     * Handle low memory situation - perform automatic cleanup
     */
    override fun onLowMemory() {
        super.onLowMemory()
        Log.w("ReactApp", "Memory is low, performing cleanup screenshot")
        // The cleanup's summary string is discarded here.
        performMemoryCleanup()
    }
}
