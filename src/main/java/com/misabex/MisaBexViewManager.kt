/*
 * Registers MisaBexView with React Native under the name "MisaBexView". createViewInstance builds
 * each view, and the "source" prop is forwarded to the view's setSource. The generated delegate
 * routes props through this manager's interface methods, and the onImageLoaded direct event is
 * exported so JavaScript can receive it.
 */
package com.misabex

import android.util.Log
import com.facebook.react.bridge.ReadableMap
import com.facebook.react.module.annotations.ReactModule
import com.facebook.react.uimanager.SimpleViewManager
import com.facebook.react.uimanager.ThemedReactContext
import com.facebook.react.uimanager.ViewManagerDelegate
import com.facebook.react.uimanager.annotations.ReactProp
import com.facebook.react.viewmanagers.TencentPagViewManagerDelegate
import com.facebook.react.viewmanagers.TencentPagViewManagerInterface

@ReactModule(name = MisaBexViewManager.NAME)
class MisaBexViewManager : SimpleViewManager<MisaBexView>(),
    TencentPagViewManagerInterface<MisaBexView> {
    private val mDelegate: ViewManagerDelegate<MisaBexView>

    init {
        // The delegate is built with this manager, so its prop setters call back into setSource.
        mDelegate = TencentPagViewManagerDelegate(this)
    }

    override fun getDelegate(): ViewManagerDelegate<MisaBexView>? {
        return mDelegate
    }

    override fun getName(): String {
        return NAME
    }

    public override fun createViewInstance(context: ThemedReactContext): MisaBexView {
        Log.d("MisaBexView", "createViewInstance... ")
        return MisaBexView(context)
    }

    @ReactProp(name = "source")
    override fun setSource(view: MisaBexView?, value: ReadableMap?) {
        // A null view is ignored, and a null value is passed on, where setSource does nothing with
        // it.
        view?.setSource(value)
    }

    override fun getExportedCustomDirectEventTypeConstants(): Map<String, Any>? {
        // The key must equal the view event's getEventName, and registrationName is the JavaScript
        // prop that receives it.
        return mapOf(
            "onImageLoaded" to mapOf("registrationName" to "onImageLoaded"))
    }
    companion object {
        const val NAME = "MisaBexView"
    }
}
