/*
 * Keeps up to ten Bitmap screenshots in memory behind one process-wide instance, keyed by an MD5
 * of the React Native module name, its launch arguments and the current display size. Each public
 * lookup first turns (moduleName, args) into a key with generateCacheKey, then works on a single
 * LruCache while holding the instance lock. The cache stores its own copy of each saved bitmap.
 * Capacity evictions recycle the dropped bitmap in entryRemoved, while replacing a key, clearing
 * one key and clearing all recycle it by hand.
 */
package com.wellanex.pita_global.react_native

import android.content.res.Resources
import android.graphics.Bitmap
import android.util.Log
import android.util.LruCache
import java.security.MessageDigest

/**
 * 折叠屏截图处理功能：缓存管理器
 * 单例模式，负责截图的缓存、获取和管理
 */
class ScreenshotCacheManager private constructor() {
    
    companion object {
        private const val TAG = "ScreenshotCacheManager"
        
        // 缓存配置：最多只保存10张截图
        private const val MAX_CACHE_ENTRIES = 10
        
        /**
         * Volatile lets a thread that skips the lock still see a fully built instance; getInstance
         * checks once without locking and again inside synchronized, so only one instance is
         * created.
         */
        @Volatile
        private var instance: ScreenshotCacheManager? = null
        
        fun getInstance(): ScreenshotCacheManager {
            return instance ?: synchronized(this) {
                instance ?: ScreenshotCacheManager().also { instance = it }
            }
        }
    }
    
    // 使用LruCache实现缓存
    private val screenshotCache = object : LruCache<String, Bitmap>(MAX_CACHE_ENTRIES) {
        // Capacity counts entries because sizeOf is not overridden, so each bitmap weighs 1.
        // LruCache passes evicted true when an eleventh put pushes out the least recently used
        // entry and during evictAll; remove and a replacing put pass false, so those callers
        // recycle themselves. The isRecycled check skips bitmaps that clearAllScreenshots already
        // recycled.
        override fun entryRemoved(evicted: Boolean, key: String, oldValue: Bitmap, newValue: Bitmap?) {
            if (evicted) {
                try {
                    if (!oldValue.isRecycled) {
                        oldValue.recycle()
                        Log.d(TAG, "Screenshot cache: bitmap recycled for key: $key")
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error recycling bitmap for key: $key", e)
                }
            }
        }
    }
    
    init {
        Log.d(TAG, "Screenshot cache initialized with max entries: $MAX_CACHE_ENTRIES")
    }
    
    /**
     * 生成缓存键（由moduleName、启动参数和屏幕尺寸计算MD5）
     * @param moduleName React Native模块名
     * @param args 启动参数
     * @return 缓存键
     */
    private fun generateCacheKey(moduleName: String, args: String?): String {
        // 原始拼接key
        val paramsString = args ?: ""
        // Null args become an empty string, so null and "" produce the same key, e.g. module Home
        // gives "Home|" either way.
        val originalKey = "${moduleName}|${paramsString}"
        
        return try {
            // Display size is part of the key so a screenshot taken at one screen size is not
            // returned at another; 1080x2400 and 2208x1840 give different keys for the same module
            // and args.
            val displayMetrics = Resources.getSystem().displayMetrics
            // 增加尺寸信息的原始拼接key (用于哈希)
            val screenInfo = "${displayMetrics.widthPixels}x${displayMetrics.heightPixels}"
            val contentToHash = "$originalKey|$screenInfo"
            
            val digest = MessageDigest.getInstance("MD5")
            val bytes = digest.digest(contentToHash.toByteArray())
            // Each of the 16 digest bytes becomes two lowercase hex digits, giving a 32-character
            // key.
            bytes.joinToString("") { "%02x".format(it) }
        } catch (e: Exception) {
            // The fallback key is not hashed and ignores screen size; null args hash as 0, so
            // module Home with null args gives Home_0.
            Log.w(TAG, "Error generating cache key, using simple key", e)
            "${moduleName}_${args?.hashCode() ?: 0}"
        }
    }
    
    /**
     * 保存讯截图到缓存
     * @param moduleName React Native模块名
     * @param args 启动参数
     * @param bitmap 截图Bitmap
     * @return 是否保存成功
     */
    @Synchronized
    fun saveScreenshot(moduleName: String, args: String?, bitmap: Bitmap): Boolean {
        // The early returns inside try leave with false directly; only unexpected exceptions reach
        // the catch.
        return try {
            if (moduleName.isBlank()) {
                Log.w(TAG, "Cannot save screenshot: module name is empty")
                return false
            }
            
            if (bitmap.isRecycled) {
                Log.w(TAG, "Cannot save screenshot: bitmap is recycled")
                return false
            }
            
            if (bitmap.width <= 0 || bitmap.height <= 0) {
                Log.w(TAG, "Cannot save screenshot: bitmap has invalid size (${bitmap.width}x${bitmap.height})")
                return false
            }
            
            val cacheKey = generateCacheKey(moduleName, args)
            // A copy is stored so the caller can keep, change or recycle its own bitmap without
            // affecting the cache; a null config is copied as ARGB_8888 and the copy is immutable.
            val bitmapCopy = bitmap.let { original ->
                val actualConfig = original.config ?: Bitmap.Config.ARGB_8888
                original.copy(actualConfig, false)
            }
            
            // Returning here happens before the old entry is removed, so an existing screenshot
            // for this key stays cached.
            if (bitmapCopy == null) {
                Log.e(TAG, "Failed to create bitmap copy for: $cacheKey")
                return false
            }
            
            // 如果已存在，先移除旧的
            val oldBitmap = screenshotCache.remove(cacheKey)
            // remove reaches entryRemoved with evicted false, which does not recycle, so the
            // replaced bitmap is recycled here.
            if (oldBitmap != null && !oldBitmap.isRecycled) {
                oldBitmap.recycle()
            }
            
            // 保存新的
            screenshotCache.put(cacheKey, bitmapCopy)
            
            Log.d(TAG, "Screenshot saved to cache: $cacheKey (${bitmapCopy.width}x${bitmapCopy.height})")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error saving screenshot to cache", e)
            false
        }
    }
    
    /**
     * 获取指定应用的讯截图
     * @param moduleName React Native模块名
     * @param args 启动参数
     * @return 截图Bitmap，如果不存在返回null
     */
    @Synchronized
    fun getScreenshot(moduleName: String, args: String?): Bitmap? {
        return try {
            if (moduleName.isBlank()) {
                Log.w(TAG, "Cannot get screenshot: module name is empty")
                return null
            }
            
            val cacheKey = generateCacheKey(moduleName, args)
            // get marks the entry most recently used and counts a hit or miss in the statistics
            // that getCacheInfo reports.
            val bitmap = screenshotCache.get(cacheKey)
            
            when {
                bitmap != null -> {
                    // The cached object itself is returned, not a copy, so if a caller recycles it
                    // the next lookup finds it recycled and drops the entry here; this removal
                    // does not recycle again.
                    if (bitmap.isRecycled) {
                        Log.w(TAG, "Cached bitmap is recycled, removing from cache: $cacheKey")
                        screenshotCache.remove(cacheKey)
                        null
                    } else if (bitmap.width <= 0 || bitmap.height <= 0) {
                        Log.w(TAG, "Cached bitmap has invalid size, removing from cache: $cacheKey")
                        screenshotCache.remove(cacheKey)
                        null
                    } else {
                        Log.d(TAG, "Screenshot retrieved from cache: $cacheKey (${bitmap.width}x${bitmap.height})")
                        bitmap
                    }
                }
                else -> {
                    Log.d(TAG, "No screenshot found in cache: $cacheKey")
                    null
                }
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error retrieving screenshot from cache", e)
            null
        }
    }
    
    /**
     * 删除指定应用的讯截图
     * @param moduleName React Native模块名
     * @param args 启动参数
     * @return 是否删除成功
     */
    @Synchronized
    fun clearScreenshot(moduleName: String, args: String?): Boolean {
        return try {
            if (moduleName.isBlank()) {
                Log.w(TAG, "Cannot clear screenshot: module name is empty")
                return false
            }
            
            val cacheKey = generateCacheKey(moduleName, args)
            // Returns true only when a live bitmap was removed; an entry that was already recycled
            // is still dropped but reported as false.
            val bitmap = screenshotCache.remove(cacheKey)
            
            if (bitmap != null && !bitmap.isRecycled) {
                bitmap.recycle()
                Log.d(TAG, "Screenshot cleared from cache: $cacheKey")
                true
            } else {
                Log.d(TAG, "No screenshot to clear for: $cacheKey")
                false
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing screenshot from cache", e)
            false
        }
    }
    
    /**
     * 清空所有讯截图缓存
     * @return 是否清空成功
     */
    @Synchronized
    fun clearAllScreenshots(): Boolean {
        return try {
            // Bitmaps are recycled from a snapshot copy first. evictAll then calls entryRemoved
            // with evicted true for each, where the isRecycled check skips them. Each recycle has
            // its own try, so one failure does not stop the rest.
            val snapshot = screenshotCache.snapshot()
            for ((key, bitmap) in snapshot) {
                try {
                    if (!bitmap.isRecycled) {
                        bitmap.recycle()
                    }
                } catch (e: Exception) {
                    Log.e(TAG, "Error recycling bitmap for key: $key", e)
                }
            }
            
            screenshotCache.evictAll()
            Log.d(TAG, "All screenshots cleared from cache")
            true
        } catch (e: Exception) {
            Log.e(TAG, "Error clearing all screenshots from cache", e)
            false
        }
    }
    
    /**
     * 获取缓存状态信息
     * @return 缓存状态描述
     */
    @Synchronized
    fun getCacheInfo(): String {
        return try {
            val size = screenshotCache.size()
            val hitCount = screenshotCache.hitCount()
            val missCount = screenshotCache.missCount()
            val evictionCount = screenshotCache.evictionCount()
            // The hit rate is truncated to a whole percent, e.g. 3 hits and 1 miss give 75; with
            // no lookups it shows 0. Lookups from hasScreenshot are counted too.
            val total = hitCount + missCount
            
            "Screenshot Cache - Entries: $size/$MAX_CACHE_ENTRIES, " +
            "Hits: $hitCount, Misses: $missCount, Evictions: $evictionCount, " +
            "Hit Rate: ${if (total > 0) (hitCount.toFloat() / total * 100).toInt() else 0}%"
        } catch (e: Exception) {
            "Error getting cache info: ${e.message}"
        }
    }
    
    /**
     * 获取缓存中的截图数量
     * @return 缓存大小
     */
    @Synchronized
    fun getCacheSize(): Int {
        return screenshotCache.size()
    }
    
    /**
     * 获取最大缓存容量
     * @return 最大缓存容量
     */
    fun getMaxCacheSize(): Int = MAX_CACHE_ENTRIES
    
    /**
     * 检查是否有指定应用的截图
     * @param moduleName React Native模块名
     * @param args 启动参数
     * @return 是否有截图
     */
    @Synchronized
    fun hasScreenshot(moduleName: String, args: String?): Boolean {
        return try {
            if (moduleName.isBlank()) return false
            
            val cacheKey = generateCacheKey(moduleName, args)
            // This lookup counts as a hit or miss and moves the entry to most recently used, just
            // like getScreenshot.
            val bitmap = screenshotCache.get(cacheKey)
            bitmap != null && !bitmap.isRecycled
        } catch (e: Exception) {
            Log.e(TAG, "Error checking screenshot existence", e)
            false
        }
    }
    
    /**
     * 执行内存清理
     * 清理缓存中的失效bitmap
     * @return 清理结果描述
     */
    @Synchronized
    fun performMemoryCleanup(): String {
        return try {
            Log.d(TAG, "Performing manual memory cleanup")
            
            // 清理缓存中的失效bitmap
            val snapshot = screenshotCache.snapshot()
            val keysToRemove = mutableListOf<String>()
            
            for ((key, bitmap) in snapshot) {
                if (bitmap.isRecycled) {
                    keysToRemove.add(key)
                }
            }
            
            // 移除失效的条目
            for (key in keysToRemove) {
                screenshotCache.remove(key)
                Log.d(TAG, "Removed recycled bitmap from cache: $key")
            }
            
            // 建议垃圾回收
            System.gc()
            
            // getCacheInfo synchronizes on the same instance; the lock is reentrant, so calling it
            // while the lock is held does not block.
            val message = "Memory cleanup completed. Removed ${keysToRemove.size} recycled bitmaps. ${getCacheInfo()}"
            Log.d(TAG, message)
            message
        } catch (e: Exception) {
            val errorMsg = "Error during memory cleanup: ${e.message}"
            Log.e(TAG, errorMsg, e)
            errorMsg
        }
    }
    
    /**
     * 获取缓存中所有可用的应用key
     * @return 缓存key列表
     */
    @Synchronized
    fun getCacheKeys(): List<String> {
        return try {
            // Keys are MD5 hex strings or the fallback form, not module names. The list is a copy,
            // ordered from least to most recently used.
            screenshotCache.snapshot().keys.toList()
        } catch (e: Exception) {
            Log.e(TAG, "Error getting cache keys", e)
            emptyList()
        }
    }
}
