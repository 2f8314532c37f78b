/*
 * Gives Flutter the react_view factory: it casts the codec-decoded creation arguments to a map and
 * builds a ReactView from them.
 */
package com.wellanex.pita_global.react_native

import android.content.Context
import io.flutter.plugin.common.StandardMessageCodec
import io.flutter.plugin.platform.PlatformView
import io.flutter.plugin.platform.PlatformViewFactory

class ReactViewFactory : PlatformViewFactory(StandardMessageCodec.INSTANCE) {
    override fun create(context: Context, viewId: Int, args: Any?): PlatformView {
        val creationParams = args as Map<String?, Any?>?
        return ReactView(context, viewId, creationParams)
    }
}
