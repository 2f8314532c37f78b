/*
 * Copies files out of an APK archive onto disk: either a native library for the device's preferred
 * ABI, or every file under an asset path. Both public methods go through
 * processEntriesFromApkFile. That method opens the archive, passes each matching non-directory
 * entry's stream to a callback with its path relative to the prefix, and closes the archive. It
 * returns false on any I/O error.
 */
package com.example.lmc_hotpatch_plus

import android.os.Build
import android.util.Log
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.io.InputStream
import java.util.zip.ZipFile

object ApkExtractor {
    private const val TAG = "ApkExtractor"

    fun extractLibFromApk(
        apkFile: File,
        libName: String,
        targetDir: File
    ): File? {
        // Only the first, most preferred ABI is searched, e.g. lib/arm64-v8a/libfoo.so; other ABIs
        // packed in the APK are not tried.
        val abi = Build.SUPPORTED_ABIS[0]
        val libPath = "lib/$abi/$libName"

        val targetFile = File(targetDir, libName)
        targetFile.parentFile?.mkdirs()

        var found = false
        val success = processEntriesFromApkFile(apkFile, libPath) { _, inputStream ->
            FileOutputStream(targetFile).use { output ->
                inputStream.copyTo(output)
            }
            // found stays false when no entry matches, because processEntriesFromApkFile still
            // returns true in that case.
            found = true
        }

        return if (success && found) {
            Log.i(TAG, "Extracted lib to: ${targetFile.absolutePath}")
            targetFile
        } else {
            Log.e(TAG, "Lib not found in APK: $libPath")
            null
        }
    }


    fun extractAssetsFromApkFile(
        apkFile: File,
        assetPath: String,
        targetDir: File
    ): String? {
        Log.i(TAG, "Extracting assets from APK file: ${apkFile.absolutePath}, assetPath: $assetPath")

        val outputDir = File(targetDir, File(assetPath).name)
        outputDir.mkdirs()

        return try {
            val success = processEntriesFromApkFile(apkFile, assetPath) { relPath, inputStream ->
                if (relPath.isEmpty()) return@processEntriesFromApkFile
                val target = File(outputDir, relPath)
                // Canonical paths resolve .. segments, so an entry such as ../x is skipped instead
                // of being written outside outputDir.
                if (!isWithinDir(outputDir, target)) {
                    Log.e(TAG, "Skipping entry outside of output dir: $relPath")
                    return@processEntriesFromApkFile
                }
                target.parentFile?.mkdirs()
                FileOutputStream(target).use { out ->
                    inputStream.copyTo(out)
                }
            }
            if (success) {
                Log.i(TAG, "Extracted assets to: ${outputDir.absolutePath}")
                outputDir.absolutePath
            } else {
                Log.e(TAG, "Failed to extract assets")
                null
            }
        } catch (e: IOException) {
            Log.e(TAG, "Failed to extract assets: ${e.message}", e)
            null
        }
    }

    private fun isWithinDir(baseDir: File, target: File): Boolean {
        val basePath = baseDir.canonicalPath
        val targetPath = target.canonicalPath
        return targetPath == basePath || targetPath.startsWith(basePath + File.separator)
    }

    private fun processEntriesFromApkFile(
        apkFile: File,
        prefix: String,
        processEntry: (relPath: String, inputStream: InputStream) -> Unit
    ): Boolean {
        Log.i(TAG, "Reading APK: ${apkFile.absolutePath}")
        Log.i(TAG, "Processing entries with prefix: $prefix")

        val zip = try {
            ZipFile(apkFile)
        } catch (e: IOException) {
            Log.e(TAG, "Failed to open APK: ${e.message}", e)
            return false
        }

        try {
            zip.entries().asSequence().forEach { entry ->
                val name = entry.name
                // The prefix names an entry or a whole folder: assets/www takes assets/www/... but
                // not assets/www2/....
                if ((name == prefix || name.startsWith(prefix.trimEnd('/') + "/")) && !entry.isDirectory) {
                    // E.g. prefix assets/www and entry assets/www/js/a.js give js/a.js; an entry
                    // equal to the prefix gives an empty string.
                    val relPath = name.substring(prefix.length).trimStart('/')
                    zip.getInputStream(entry).use { inputStream ->
                        processEntry(relPath, inputStream)
                    }
                }
            }
            // An IOException thrown inside processEntry, such as a failed write, is also caught
            // below and yields false.
            return true
        } catch (e: IOException) {
            Log.e(TAG, "Error processing APK entries: ${e.message}", e)
            return false
        } finally {
            // The archive is closed on every path; a failure to close is ignored and does not
            // change the result.
            try {
                zip.close()
            } catch (ignored: IOException) {}
        }
    }
}
