/*
 * Calls Tinker's patch-load, installed-check and clean APIs through reflection, so the app runs
 * whether or not Tinker is on the classpath. Three class lookups are resolved lazily, once each,
 * and cached, with null meaning the class was not found. isTinkerAvailable requires all three
 * classes, and every public call checks it first. Loading and cleaning throw when Tinker is
 * missing or the reflective call fails, while the installed check turns every failure into false.
 */
package com.example.lmc_hotpatch_plus

import android.content.Context
import android.util.Log

/**
 * Tinker 反射辅助类
 *
 * 通过反射调用腾讯 Tinker API，避免强依赖
 * 如果 Tinker 不存在，反射调用会失败，但不会导致应用崩溃
 */
object TinkerReflectionHelper {

    private const val TAG = "TinkerReflectionHelper"

    // 缓存反射类，避免重复查找
    private val tinkerInstallerClass: Class<*>? by lazy {
        // by lazy runs this block once, in the default synchronized mode, so a missing class is
        // logged a single time, null is cached, and later calls never retry the lookup.
        try {
            Class.forName("com.tencent.tinker.lib.tinker.TinkerInstaller")
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "TinkerInstaller class not found, Tinker may not be available")
            null
        }
    }

    private val tinkerClass: Class<*>? by lazy {
        try {
            Class.forName("com.tencent.tinker.lib.tinker.Tinker")
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "Tinker class not found, Tinker may not be available")
            null
        }
    }

    private val shareTinkerInternalsClass: Class<*>? by lazy {
        try {
            Class.forName("com.tencent.tinker.loader.shareutil.ShareTinkerInternals")
        } catch (e: ClassNotFoundException) {
            Log.w(TAG, "ShareTinkerInternals class not found, Tinker may not be available")
            null
        }
    }

    /**
     * 检查 Tinker 是否可用
     */
    fun isTinkerAvailable(): Boolean {
        // All three classes must resolve; for example, if only ShareTinkerInternals is missing,
        // both load and clean throw IllegalStateException even though TinkerInstaller exists.
        return tinkerInstallerClass != null && tinkerClass != null && shareTinkerInternalsClass != null
    }

    /**
     * 调用 Tinker 加载补丁
     * @param context Application Context
     * @param patchApkPath 补丁 APK 文件路径
     * @return 无返回值，如果失败会抛出异常
     */
    fun onReceiveUpgradePatch(context: Context, patchApkPath: String) {
        if (!isTinkerAvailable()) {
            // This is thrown before the try, so callers see a plain IllegalStateException rather
            // than one wrapped in RuntimeException.
            throw IllegalStateException("Tinker is not available")
        }

        try {
            // Looks up a public static method taking (Context, String); invoking it with a null
            // receiver works only because the method is static.
            val method = tinkerInstallerClass!!.getMethod("onReceiveUpgradePatch", Context::class.java, String::class.java)
            method.invoke(null, context, patchApkPath)
            Log.i(TAG, "Tinker patch loaded via reflection: $patchApkPath")
        } catch (e: Exception) {
            val errorMsg = "Failed to load Tinker patch via reflection: ${e.message}"
            Log.e(TAG, errorMsg, e)
            // An error raised inside Tinker comes as an InvocationTargetException and is wrapped
            // again here, so the real Tinker error is the cause of the cause.
            throw RuntimeException("Failed to load Tinker patch", e)
        }
    }

    /**
     * 检查 Tinker 是否已安装
     * @return true 表示已安装，false 表示未安装
     */
    fun isTinkerInstalled(): Boolean {
        if (!isTinkerAvailable()) {
            return false
        }

        return try {
            val method = tinkerClass!!.getMethod("isTinkerInstalled")
            // The as? cast turns a null or non-Boolean return into false rather than a
            // ClassCastException.
            val result = method.invoke(null) as? Boolean
            result ?: false
        } catch (e: Exception) {
            Log.e(TAG, "Failed to check Tinker installation via reflection: ${e.message}", e)
            false
        }
    }

    /**
     * 清理 Tinker 补丁
     * @param context Application Context
     * @return 无返回值，如果失败会抛出异常
     */
    fun cleanPatch(context: Context) {
        if (!isTinkerAvailable()) {
            throw IllegalStateException("Tinker is not available")
        }

        try {
            // The clean call resolves on ShareTinkerInternals, not on TinkerInstaller, and takes
            // only the Context.
            val method = shareTinkerInternalsClass!!.getMethod("cleanPatch", Context::class.java)
            method.invoke(null, context)
            Log.i(TAG, "Tinker patch cleaned via reflection")
        } catch (e: Exception) {
            val errorMsg = "Failed to clean Tinker patch via reflection: ${e.message}"
            Log.e(TAG, errorMsg, e)
            throw RuntimeException("Failed to clean Tinker patch", e)
        }
    }
}
