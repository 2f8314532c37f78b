package com.wellanex.nr_common_pro

import android.content.Context
import android.database.ContentObserver
import android.os.Handler
import android.os.Looper
import android.provider.MediaStore

/**
 * Watches the media store for images added after startListen whose path or name says they are
 * screenshots, and hands each one's file path to the listener until stopListen. There is one
 * manager per application, so newInstance in stopListen reaches the one that startListen started.
 */
class ScreenShotManager private constructor(private val context: Context) {

  interface OnScreenShotListener {
    fun onShot(imagePath: String?)
  }

  private var listener: OnScreenShotListener? = null
  private var observer: ContentObserver? = null
  /** The newest image id already seen; only images above it are new. */
  private var lastId = 0L

  fun setListener(listener: OnScreenShotListener): ScreenShotManager {
    this.listener = listener
    return this
  }

  fun startListen() {
    if (observer != null) {
      return
    }
    lastId = newestId()
    val contentObserver = object : ContentObserver(Handler(Looper.getMainLooper())) {
      override fun onChange(selfChange: Boolean) {
        findNewScreenShots()
      }
    }
    context.contentResolver.registerContentObserver(IMAGES, true, contentObserver)
    observer = contentObserver
  }

  fun stopListen() {
    observer?.let { context.contentResolver.unregisterContentObserver(it) }
    observer = null
  }

  private fun newestId(): Long {
    context.contentResolver.query(IMAGES, arrayOf(MediaStore.Images.Media._ID), null, null,
      "${MediaStore.Images.Media._ID} DESC")?.use {
      if (it.moveToFirst()) {
        return it.getLong(0)
      }
    }
    return 0L
  }

  private fun findNewScreenShots() {
    val projection = arrayOf(MediaStore.Images.Media._ID, MediaStore.Images.Media.DATA,
      MediaStore.Images.Media.DISPLAY_NAME)
    context.contentResolver.query(IMAGES, projection, "${MediaStore.Images.Media._ID} > ?",
      arrayOf(lastId.toString()), "${MediaStore.Images.Media._ID} ASC")?.use {
      while (it.moveToNext()) {
        lastId = it.getLong(0)
        val path = it.getString(1)
        if (isScreenShot(path) || isScreenShot(it.getString(2))) {
          listener?.onShot(path)
        }
      }
    }
  }

  private fun isScreenShot(text: String?): Boolean {
    val lower = text?.lowercase() ?: return false
    return KEYWORDS.any { lower.contains(it) }
  }

  companion object {
    private val IMAGES = MediaStore.Images.Media.EXTERNAL_CONTENT_URI
    private val KEYWORDS = arrayOf("screenshot", "screen_shot", "screen-shot", "screen shot",
      "screencap", "screen_cap", "screen-cap", "截屏")
    private var instance: ScreenShotManager? = null

    @JvmStatic
    fun newInstance(context: Context?): ScreenShotManager? {
      val app = context?.applicationContext ?: return null
      return instance?.takeIf { it.context === app } ?: ScreenShotManager(app).also { instance = it }
    }
  }
}
