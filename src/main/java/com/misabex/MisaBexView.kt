/*
 * Shows a PAG animation inside a React Native view and reports its size back to JavaScript. The
 * manager passes the "source" map to setSource, which applies a repeat count, loads the file
 * asynchronously, installs the composition, dispatches an onImageLoaded event with its width and
 * height, then starts playback. While attached to a window the view listens to host lifecycle
 * callbacks, so playback pauses with the host and restarts on resume.
 */
package com.misabex

import android.util.Log
import com.facebook.react.bridge.Arguments
import com.facebook.react.bridge.LifecycleEventListener
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.bridge.WritableMap
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.UIManagerHelper
import com.facebook.react.uimanager.events.Event
import org.libpag.PAGFile
import org.libpag.PAGImageView

class MisaBexView(private val reactContext: ThemedReactContext) :
    PAGImageView(reactContext), LifecycleEventListener {

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        Log.d("MisaBexView", "onAttachedToWindow... ")
        // Listening is tied to attachment so a detached view gets no pause or resume calls;
        // onDetachedFromWindow removes the listener.
        reactContext.addLifecycleEventListener(this)
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        Log.d("MisaBexView", "onDetachedFromWindow... ")
        reactContext.removeLifecycleEventListener(this)
    }

    fun setSource(src: ReadableMap?) {
        Log.d("MisaBexView", "setSource... ")
        src?.let { source ->
            if (source.hasKey("repeatCount")) {
                // The repeat count is applied before any loading, so it holds even when path is
                // missing or the file fails to load.
                setRepeatCount(source.getInt("repeatCount"))
            }

            if (source.hasKey("path")) {
                // libpag expects a plain file path, not a file:// URI
                val path = source.getString("path")?.replace("file://", "")
                path?.let {
                    PAGFile.LoadAsync(it) { pagFile: PAGFile? ->
                        pagFile?.let { pag ->
                            Log.d("MisaBexView", "onLoad... ")
                            setComposition(pag)
                            emitOnImageLoaded(pag.width(), pag.height())
                            start()
                        }
                    }
                }
            }
        }
    }

    fun start() {
        // Both the load callback and onHostResume come through here, and this check keeps play
        // from being called on a view that is already playing.
        if (!isPlaying) {
            play()
        }
    }

    private fun emitOnImageLoaded(width: Int, height: Int) {
        val surfaceId = UIManagerHelper.getSurfaceId(reactContext)
        val payload = Arguments.createMap().apply {
            putInt("width", width)
            putInt("height", height)
        }

        // id is this view's React tag, which lets JavaScript route onImageLoaded to this
        // component.
        val event = OnImageLoadedEvent(surfaceId, id, payload)

        val eventDispatcher = UIManagerHelper
            .getEventDispatcherForReactTag(reactContext, id)
        // If no dispatcher is found for the tag, the event is dropped without error.
        eventDispatcher?.dispatchEvent(event)
    }

    override fun onHostDestroy() {
        Log.d("MisaBexView", "onHostDestroy... ")
    }

    override fun onHostPause() {
        Log.d("MisaBexView", "onHostPause... ")
        if (isPlaying) {
            pause()
        }
    }

    override fun onHostResume() {
        Log.d("MisaBexView", "onHostResume... ")
        // Resume goes through start, so playback runs after a resume whether or not it was running
        // before the pause.
        start()
    }

    private class OnImageLoadedEvent(
        surfaceId: Int,
        viewId: Int,
        private val payload: WritableMap
    ) : Event<OnImageLoadedEvent>(surfaceId, viewId) {

        override fun getEventName(): String {
            // This name must match the key exported by the manager's
            // getExportedCustomDirectEventTypeConstants.
            return "onImageLoaded"
        }

        override fun getEventData(): WritableMap {
            return payload
        }
    }
}
