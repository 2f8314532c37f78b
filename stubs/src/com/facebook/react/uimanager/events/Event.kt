/* Stand-in for the React Native runtime: react-android is served on Maven Central, but it is Android-native code
 * (Hermes, Fabric and SoLoader libraries) that neither the JVM nor Robolectric can load. Only the members the app calls. */
package com.facebook.react.uimanager.events

import com.facebook.react.bridge.WritableMap
import java.util.concurrent.CopyOnWriteArrayList

/** An event from a native view to its JS component. */
abstract class Event<T : Event<T>>(val surfaceId: Int, val viewTag: Int) {
    abstract fun getEventName(): String

    protected open fun getEventData(): WritableMap? = null

    fun dispatchModern(rctEventEmitter: RCTModernEventEmitter) {
        rctEventEmitter.receiveEvent(surfaceId, viewTag, getEventName(), getEventData())
    }
}

/** The JS side of events. */
interface RCTModernEventEmitter {
    fun receiveEvent(surfaceId: Int, targetTag: Int, eventName: String, params: WritableMap?)
}

/** Hands each event to the registered JS side at once. */
class EventDispatcher {
    private val eventEmitters = CopyOnWriteArrayList<RCTModernEventEmitter>()

    fun registerEventEmitter(uiManagerType: Int, eventEmitter: RCTModernEventEmitter) {
        // uiManagerType is ignored here, so every emitter gets every event; the library's
        // dispatcher keeps one emitter per UI manager type.
        eventEmitters.add(eventEmitter)
    }

    fun dispatchEvent(event: Event<*>) {
        eventEmitters.forEach { event.dispatchModern(it) }
    }
}
