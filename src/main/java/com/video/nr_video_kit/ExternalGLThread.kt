/*
 * Runs a dedicated thread that owns an EGL context bound to a window surface over the given
 * SurfaceTexture, and executes queued events on it. start() launches the thread. The thread sets
 * up EGL and calls onCreate, then takes events from a blocking queue one at a time and swaps
 * buffers after each. requestEvent posts work without waiting, while syncEvent waits until the
 * thread has run it. dispose() clears the running flag, after which the loop tears EGL down and
 * calls onDispose.
 */
package com.video.nr_video_kit

import android.graphics.SurfaceTexture
import android.opengl.EGL14
import android.opengl.GLUtils
import android.util.Log
import java.util.concurrent.BlockingQueue
import java.util.concurrent.CountDownLatch
import java.util.concurrent.LinkedBlockingQueue
import javax.microedition.khronos.egl.EGL10
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.egl.EGLContext
import javax.microedition.khronos.egl.EGLDisplay
import javax.microedition.khronos.egl.EGLSurface

class ExternalGLThread(
    private val surfaceTexture: SurfaceTexture,
    private val listener: ExternalGLThreadListener,
) : Runnable {
    /**
     * A unit of work that runs on the GL thread while the EGL context is current.
     */
    interface Event {
        fun onEvent()
    }

    /**
     * Both callbacks run on the GL thread: onCreate once EGL is current, and onDispose after EGL
     * has been destroyed.
     */
    interface ExternalGLThreadListener {
        fun onCreate()
        fun onDispose()
    }

    private var myThread: Thread? = null
    /**
     * Written by dispose() from other threads and read by the render loop, hence volatile.
     */
    @Volatile
    private var running = true
    /**
     * Unbounded, so put() never has to wait for room, and events run in the order they were
     * queued.
     */
    private var queue: BlockingQueue<Event> = LinkedBlockingQueue()

    private var egl: EGL10? = null
    private var eglDisplay: EGLDisplay? = null
    private var eglContext: EGLContext? = null
    private var eglSurface: EGLSurface? = null

    fun start() {
        myThread = Thread(this)
        myThread!!.start()
    }

    /**
     * Attribute list for eglChooseConfig, made of key and value pairs ending in EGL_NONE. It asks
     * for an ES 2 renderable config with multisampling: one sample buffer and four samples.
     */
    private val config = intArrayOf(
        EGL10.EGL_RENDERABLE_TYPE,
        EGL14.EGL_OPENGL_ES2_BIT,
        EGL10.EGL_RED_SIZE,
        8,
        EGL10.EGL_GREEN_SIZE,
        8,
        EGL10.EGL_BLUE_SIZE,
        8,
        EGL10.EGL_ALPHA_SIZE,
        8,
        EGL10.EGL_DEPTH_SIZE,
        16,
        EGL10.EGL_STENCIL_SIZE,
        0,
        EGL10.EGL_SAMPLE_BUFFERS,
        1,
        EGL10.EGL_SAMPLES,
        4,
        EGL10.EGL_NONE
    )

    /**
     * If the caller is interrupted while queuing, the event is dropped and the interrupt flag is
     * set again so the caller can see it.
     */
    fun requestEvent(event: Event) {
        try {
            queue.put(event)
        } catch (e: InterruptedException) {
            Thread.currentThread().interrupt() // Restore interrupted state
        }
    }

    /**
     * Blocks the caller until the GL thread has run the event. The latch is counted down right
     * after onEvent, before the buffer swap. Calling this from the GL thread itself would wait
     * forever, since that thread is the one that must run the event.
     */
    fun syncEvent(event: Event) {
        val latch = CountDownLatch(1)
        requestEvent(object : Event {
            override fun onEvent() {
                event.onEvent()
                latch.countDown()
            }
        })
        latch.await()
    }

    fun dispose() {
        running = false
    }

    override fun run() {
        // EGL is made current before onCreate, so the listener can issue GL calls straight away.
        initEGL()
        listener.onCreate()
        // The flag is checked only between events, so after dispose() the loop ends only once the
        // next queued event has run.
        while (running) {
            try {
                queue.take().onEvent()
                // Every event is followed by a swap that posts a frame to the SurfaceTexture, even
                // an event that draws nothing.
                egl?.eglSwapBuffers(eglDisplay, eglSurface)
            } catch (e: InterruptedException) {
            }
        }
        // Teardown happens before onDispose, so no context is current while the listener runs.
        destroyEGL()
        listener.onDispose()
    }

    private fun initEGL() {
        egl = EGLContext.getEGL() as EGL10
        eglDisplay = egl!!.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY)
        if (eglDisplay === EGL10.EGL_NO_DISPLAY) {
            throw RuntimeException("eglGetDisplay failed")
        }
        val version = IntArray(2)
        if (!egl!!.eglInitialize(eglDisplay, version)) {
            throw RuntimeException("eglInitialize failed")
        }

        val eglConfig = chooseEglConfig() //选择配置，是否支持（8，8，8，8，16，0）这样一个EGLConfig

        //step 3 - create a new EGL rendering context
        eglContext = createContext(egl, eglDisplay, eglConfig) //创建opengl渲染上下文
        //step 4 - create a new EGL window surface
        eglSurface = egl!!.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, null)
        if ((eglSurface == null) || (eglSurface === EGL10.EGL_NO_SURFACE)) {
            val error = egl!!.eglGetError()
            throw RuntimeException("GL Error: " + GLUtils.getEGLErrorString(error))
        }
        if (!egl!!.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)) {
            val error = egl!!.eglGetError()
            throw RuntimeException("GL make current error: " + GLUtils.getEGLErrorString(error))
        }
    }

    /**
     * Replaces the window surface on the same SurfaceTexture. The context is unbound and the old
     * surface destroyed, then a new surface is created with a freshly chosen config and bound to
     * the existing context, so GL objects in that context are kept.
     */
    fun updateSurfaceSize() {
        egl?.eglMakeCurrent(
            eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_CONTEXT
        )
        egl?.eglDestroySurface(eglDisplay, eglSurface)
        val eglConfig = chooseEglConfig()

        eglSurface =
            egl?.eglCreateWindowSurface(eglDisplay, eglConfig, surfaceTexture, null)
        egl?.eglMakeCurrent(eglDisplay, eglSurface, eglSurface, eglContext)
    }

    /**
     * Unbinds first so that the surface and context are not current when they are released;
     * terminating the display ends this EGL connection.
     */
    private fun destroyEGL() {
        egl!!.eglMakeCurrent(
            eglDisplay, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE,
            EGL10.EGL_NO_CONTEXT
        )
        egl!!.eglDestroySurface(eglDisplay, eglSurface)
        egl!!.eglDestroyContext(eglDisplay, eglContext)
        egl!!.eglTerminate(eglDisplay)
        Log.d(LOG_TAG, "egl destroy OK.")
    }

    /**
     * Asks for an ES 2 context that shares no objects with another context.
     */
    private fun createContext(egl: EGL10?, eglDisplay: EGLDisplay?, eglConfig: EGLConfig?): EGLContext {
        val attributes_list =
            intArrayOf(EGL14.EGL_CONTEXT_CLIENT_VERSION, 2, EGL14.EGL_NONE)
        return egl!!.eglCreateContext(eglDisplay, eglConfig, EGL10.EGL_NO_CONTEXT, attributes_list)
    }

    /**
     * Asks EGL for at most one matching config. Returns null when none match and throws when the
     * query itself fails.
     */
    private fun chooseEglConfig(): EGLConfig? {
        val configsNum = IntArray(1)
        val configs = arrayOfNulls<EGLConfig>(1)

        if (!egl!!.eglChooseConfig(eglDisplay, config, configs, 1, configsNum)) {
            val error = egl!!.eglGetError()
            throw IllegalArgumentException("Failed to choose config: " + GLUtils.getEGLErrorString(error))
        } else if (configsNum[0] > 0) {
            return configs[0]
        }
        return null
    }

    companion object {
        private const val LOG_TAG: String = "OpenGLRenderer"
    }
}
