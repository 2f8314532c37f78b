/*
 * Shows one React Native surface as a Flutter platform view. Construction reads moduleName and
 * optional JSON args, creates a surface on the application's shared ReactHost and starts it;
 * dispose stops it. A shared counter lets the last dispose tell the host it is destroyed.
 */
package com.wellanex.pita_global.react_native

import android.content.Context
import android.os.Bundle
import android.view.View
import com.alibaba.fastjson.JSONObject
import com.facebook.react.ReactHost
import com.facebook.react.interfaces.fabric.ReactSurface
import io.flutter.plugin.platform.PlatformView

class ReactView(context: Context, id: Int, creationParams: Map<String?, Any?>?) : PlatformView {
    private val reactHost: ReactHost = (context.applicationContext as ReactApp).reactHost

    private var reactSurface: ReactSurface? = null;

    init {
        val moduleName = creationParams?.get("moduleName") as String
        // getValue throws if the map has no args key; a present null value leaves the bundle
        // empty.
        val args = creationParams.getValue("args");

        val bundle = Bundle();

        if(args != null){
            val jsonArgs = args as String;
            // Parsing only checks that args holds a JSON object; the bundle gets the original
            // string.
            val jsonObject = JSONObject.parse(jsonArgs) as JSONObject;

            val bundleFileName = jsonObject.getString("bundleFileName");

            bundle.putString("args", jsonArgs);
        }

        reactSurface = reactHost.createSurface(context, moduleName, bundle)
        reactSurface?.start()
        openViews++
    }

    override fun getView(): View {
        // Works only until dispose nulls the surface; after that !! throws.
        return reactSurface?.getView()!!
    }

    override fun dispose() {
        reactSurface?.stop()
        reactSurface = null
        // The surface stops first; the shared host is told it is destroyed once no React view is left.
        if (--openViews == 0) reactHost.onHostDestroy()
    }

    companion object {
        /** React views not yet disposed; they share the application's host. */
        private var openViews = 0
    }
}
