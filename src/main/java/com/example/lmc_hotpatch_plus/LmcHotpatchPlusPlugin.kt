/*
 * Bridges Flutter's "lmc_hotpatch_plus" method channel to native patch work. onMethodCall checks
 * the required string arguments and sends each method name to a private handler, which answers
 * exactly once through the Result with a path, true, or an error code. mergePatch takes libapp.so
 * out of the running app's own APK into a scratch folder and applies a bsdiff patch to it. The
 * Tinker handlers hand off to TinkerReflectionHelper, and extractAssetsFromApk hands off to
 * ApkExtractor. The application context captured on attach is shared state: handlers that need it
 * answer CONTEXT_NULL whenever it is null.
 */
package com.example.lmc_hotpatch_plus

import android.content.Context
import android.util.Log
import com.yzq.bsdiff.BsDiffTool
import io.flutter.embedding.engine.plugins.FlutterPlugin
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.io.File

/**
 * 热补丁插件 - 在 App 内执行合并
 */
class LmcHotpatchPlusPlugin : FlutterPlugin, MethodCallHandler {
    /**
     * Assigned only in onAttachedToEngine, so calling getMethodChannel or onDetachedFromEngine
     * before attach throws UninitializedPropertyAccessException.
     */
    private lateinit var channel: MethodChannel
    private var applicationContext: Context? = null

    companion object {
        @Volatile
        var instance: LmcHotpatchPlusPlugin? = null
            private set
    }

    override fun onAttachedToEngine(flutterPluginBinding: FlutterPlugin.FlutterPluginBinding) {
        // The channel name must match the Dart side exactly, or no calls arrive here.
        channel = MethodChannel(flutterPluginBinding.binaryMessenger, "lmc_hotpatch_plus")
        channel.setMethodCallHandler(this)
        applicationContext = flutterPluginBinding.applicationContext
        // With several engines, instance refers to the last one attached, and any detach resets it
        // to null.
        instance = this
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        when (call.method) {
            "mergePatch" -> {
                val patchFile = call.argument<String>("patchFile")
                val outputPath = call.argument<String>("outputPath")

                // call.argument returns null for a missing key, so an absent argument lands in the
                // INVALID_ARGUMENT branch instead of reaching mergePatch.
                if (patchFile != null && outputPath != null) {
                    mergePatch(patchFile, outputPath, result)
                } else {
                    result.error("INVALID_ARGUMENT", "patchFile and outputPath are required", null)
                }
            }
            "loadTinkerPatch" -> {
                val patchApkPath = call.argument<String>("patchApkPath")
                if (patchApkPath != null) {
                    loadTinkerPatch(patchApkPath, result)
                } else {
                    result.error("INVALID_ARGUMENT", "patchApkPath is required", null)
                }
            }
            "cleanTinkerPatch" -> {
                cleanTinkerPatch(result)
            }
            "extractAssetsFromApk" -> {
                val apkPath = call.argument<String>("apkPath")
                val assetPath = call.argument<String>("assetPath")
                val outputPath = call.argument<String>("outputPath")
                if (apkPath != null && assetPath != null && outputPath != null) {
                    extractAssetsFromApk(apkPath, assetPath, outputPath, result)
                } else {
                    result.error("INVALID_ARGUMENT", "apkPath, assetPath and outputPath are required", null)
                }
            }
            else -> {
                // Unknown method names reach Dart as a MissingPluginException.
                result.notImplemented()
            }
        }
    }

    /**
     * 获取 MethodChannel 实例
     */
    fun getMethodChannel(): MethodChannel = channel

    /**
     * 执行补丁合并
     * @param patchFile 增量补丁文件路径
     * @param outputPath 输出文件路径（合并后的文件）
     */
    private fun mergePatch(patchFile: String, outputPath: String, result: Result) {
        val context = applicationContext
        if (context == null) {
            result.error("CONTEXT_NULL", "Application context is null", null)
            return
        }

        // 临时目录，用于提取旧的 libapp.so
        val tempDir = File(context.filesDir, "so")

        // The finally below deletes the whole filesDir/so folder on every exit past the context
        // check, including the early returns for a missing patch or a failed extraction.
        try {
            val patch = File(patchFile)
            if (!patch.exists()) {
                result.error("PATCH_FILE_NOT_FOUND", "Patch file not found: $patchFile", null)
                return
            }

            // 1. 从当前运行的 App 中提取旧的 libapp.so
            Log.d("LmcHotpatchPlus", "Extracting old libapp.so from APK...")
            // sourceDir is the installed base APK, so the old library is always the one the app
            // shipped with, never an earlier merged output.
            val apkPath = File(context.applicationInfo.sourceDir)
            val oldApkSo = ApkExtractor.extractLibFromApk(apkPath, "libapp.so", tempDir)
            
            if (oldApkSo == null || !oldApkSo.exists()) {
                result.error("EXTRACT_FAILED", "Failed to extract old libapp.so from APK", null)
                return
            }
            
            Log.d("LmcHotpatchPlus", "Old libapp.so extracted: ${oldApkSo.absolutePath}")

            // 2. 准备输出文件
            val output = File(outputPath)
            // The mkdirs result is ignored, so a folder that cannot be created shows up only as a
            // patch failure or an exception.
            output.parentFile?.mkdirs()

            // 3. 执行合并：old_libapp.so + patch -> output
            Log.d("LmcHotpatchPlus", "Merging patch: ${oldApkSo.absolutePath} + ${patch.absolutePath} -> ${output.absolutePath}")
            
            // Rebuilds the new library from the old bytes plus the patch, and reports status as an
            // integer that the code below treats as success only when it is 0.
            val patchResult = BsDiffTool.patch(
                oldApkSo.absolutePath,
                patch.absolutePath,
                output.absolutePath
            )

            // Success needs both a zero status and an existing output file; for example, status 0
            // with no file gives MERGE_FAILED "Output file not created after patch", while status
            // -1 gives "BsDiffTool.patch failed with code: -1".
            if (patchResult == 0) {
                if (output.exists()) {
                    output.setExecutable(true)
                    Log.d("LmcHotpatchPlus", "mergePatch success: ${output.absolutePath}")
                    result.success(output.absolutePath)
                } else {
                    result.error("MERGE_FAILED", "Output file not created after patch", null)
                }
            } else {
                result.error("MERGE_FAILED", "BsDiffTool.patch failed with code: $patchResult", null)
            }
        } catch (e: Exception) {
            Log.e("LmcHotpatchPlus", "mergePatch exception: ${e.message}", e)
            // The full stack trace goes in the error details so the Dart side can see the native
            // failure.
            result.error("EXCEPTION", "Exception in mergePatch: ${e.message}", e.stackTraceToString())
        } finally {
            // 清理临时目录
            try {
                // Errors during cleanup are only logged, so they never replace a result that has
                // already been sent.
                tempDir.deleteRecursively()
            } catch (e: Exception) {
                Log.w("LmcHotpatchPlus", "Failed to delete temp file: ${e.message}")
            }
        }
    }

    /**
     * 加载腾讯 Tinker 补丁
     * @param patchApkPath 补丁 APK 文件路径
     */
        private fun loadTinkerPatch(patchApkPath: String, result: Result) {
            val context = applicationContext
            if (context == null) {
                result.error("CONTEXT_NULL", "Application context is null", null)
                return
            }
    
            try {
                // 验证补丁 APK 文件存在
                val patchFile = File(patchApkPath)
                if (!patchFile.exists()) {
                    Log.e("LmcHotpatchPlus", "Tinker patch APK not found: $patchApkPath")
                    result.error("PATCH_FILE_NOT_FOUND", "Tinker patch APK not found: $patchApkPath", null)
                    return
                }
    
                // 调用 Tinker 加载补丁（通过反射，避免强依赖）
                Log.i("LmcHotpatchPlus", "Loading Tinker patch: $patchApkPath")
    
                // Any failure, including Tinker classes being absent, arrives here as an exception
                // and becomes an EXCEPTION error in the catch below.
                TinkerReflectionHelper.onReceiveUpgradePatch(context, patchApkPath)
    
                Log.i("LmcHotpatchPlus", "Tinker patch loaded successfully: $patchApkPath")
                // true only means the reflective call returned without throwing.
                result.success(true)
            } catch (e: Exception) {
                val errorMsg = "Failed to load Tinker patch: ${e.message}"
                Log.e("LmcHotpatchPlus", errorMsg, e)
                result.error("EXCEPTION", "Exception in loadTinkerPatch: ${e.message}", e.stackTraceToString())
            }
        }
    
        /**
         * 清理腾讯 Tinker 补丁
         */
        private fun cleanTinkerPatch(result: Result) {
            val context = applicationContext
            if (context == null) {
                result.error("CONTEXT_NULL", "Application context is null", null)
                return
            }
    
            try {
                // 检查 Tinker 是否已安装（通过反射，避免强依赖）
                if (!TinkerReflectionHelper.isTinkerInstalled()) {
                    // Tinker 未安装，直接返回成功（无需清理）
                    result.success(true)
                    // When Tinker is absent or not installed, there is nothing to clean, so Dart
                    // gets true and cleanPatch is never called.
                    return
                }
    
                // 调用 Tinker 清理补丁（通过反射，避免强依赖）
                Log.i("LmcHotpatchPlus", "Cleaning Tinker patch...")
                // Throws when the reflective call fails, which turns into an EXCEPTION error
                // rather than a false result.
                TinkerReflectionHelper.cleanPatch(context)
                Log.i("LmcHotpatchPlus", "Tinker patch cleaned successfully")
                result.success(true)
            } catch (e: Exception) {
                val errorMsg = "Failed to clean Tinker patch: ${e.message}"
                Log.e("LmcHotpatchPlus", errorMsg, e)
                result.error("EXCEPTION", "Exception in cleanTinkerPatch: ${e.message}", e.stackTraceToString())
            }
        }

    /**
     * 从 APK 文件中提取 assets 目录下的文件
     * @param apkPath APK 文件路径
     * @param assetPath APK 内的 asset 相对路径
     * @param outputPath 输出目录路径
     */
    private fun extractAssetsFromApk(apkPath: String, assetPath: String, outputPath: String, result: Result) {
        // Needs no application context, so this handler never answers CONTEXT_NULL.
        try {
            val apkFile = File(apkPath)
            if (!apkFile.exists()) {
                result.error("APK_NOT_FOUND", "APK file not found: $apkPath", null)
                return
            }

            val outputDir = File(outputPath)
            // The output directory is created before extraction; its mkdirs result is not checked.
            outputDir.mkdirs()

            Log.i("LmcHotpatchPlus", "Extracting assets from APK: $apkPath, assetPath: $assetPath, outputPath: $outputPath")

            // A null return from the extractor becomes EXTRACT_FAILED, and any non-null value goes
            // back to Dart unchanged as the extracted file path.
            val extractedFilePath = ApkExtractor.extractAssetsFromApkFile(apkFile, assetPath, outputDir)
            if (extractedFilePath != null) {
                Log.i("LmcHotpatchPlus", "Extracted assets successfully: $extractedFilePath")
                result.success(extractedFilePath)
            } else {
                result.error("EXTRACT_FAILED", "Failed to extract assets from APK", null)
            }
        } catch (e: Exception) {
            val errorMsg = "extractAssetsFromApk exception: ${e.message}"
            Log.e("LmcHotpatchPlus", errorMsg, e)
            result.error("EXCEPTION", "Exception in extractAssetsFromApk: ${e.message}", e.stackTraceToString())
        }
    }

    /**
     * Unregisters the handler and drops the context and the global instance, so any later handler
     * call on this object answers CONTEXT_NULL.
     */
    override fun onDetachedFromEngine(binding: FlutterPlugin.FlutterPluginBinding) {
        channel.setMethodCallHandler(null)
        applicationContext = null
        instance = null
    }
}
