/*
 * Reads a notification click's JSON payload from an Intent's "message_json" extra and forwards its
 * id, title, content and extras to Flutter as a "notifyclick" method call 100 ms later. A missing
 * or empty payload is ignored, and malformed JSON is logged and dropped.
 */
package com.wellanex.pita_global

import android.content.Intent
import android.os.Handler
import android.text.TextUtils
import android.util.Log
import io.flutter.plugin.common.MethodChannel
import java.util.HashMap
import org.json.JSONException
import org.json.JSONObject

class MessageTranslator {
    companion object {
        private const val tag = "MessageTranslator"

        fun messageToFlutter(intent: Intent, channel: MethodChannel?) {
            var paramString: String ? = null

            // paramString is still null here, so the payload always comes from the Intent extras.
            if (TextUtils.isEmpty(paramString)) {
                if (intent.extras != null) {
                    val b = intent.extras
                    if (b != null) {
                        paramString = b.getString("message_json");
                    }
                }
            }

            if (paramString != null && !TextUtils.isEmpty(paramString)) {
                try {
                    // Malformed text throws JSONException, caught below; optString gives "" for
                    // absent keys, so {"title":"Hi"} sends an empty id, content and extras. The
                    // Handler below has no Looper argument, so it binds to the calling thread's
                    // Looper, which that thread must have.
                    val messageJson = JSONObject(paramString)
                    // message id
                    val notifyId = messageJson.optString(EngagelabMessageConstant.MESSAGE_ID, "")
                    // message title
                    val title = messageJson.optString(EngagelabMessageConstant.TITLE, "")
                    // message content
                    val content = messageJson.optString(EngagelabMessageConstant.CONTENT, "")
                    // the key value of extras
                    val extras = messageJson.optString(EngagelabMessageConstant.EXTRAS, "")

                    // deliver the click to Flutter after 100ms
                    Handler().postDelayed({
                        // Runs later on the Handler's thread with the values captured above; the
                        // push SDK flag is always sent as an empty string.
                        val param: HashMap<String, Any> = HashMap()
                        param[FlutterMessageConstant.msg] = notifyId
                        param[FlutterMessageConstant.whichPushSDK] = ""

                        param[FlutterMessageConstant.title] = title
                        param[FlutterMessageConstant.content] = content
                        param[FlutterMessageConstant.extras] = extras
                        // With a null channel nothing is sent and no error is reported.
                        channel?.invokeMethod("notifyclick", param)
                    }, 100)
                } catch (e: JSONException) {
                    Log.w("MessageTranslator", "parse notification error")
                }
            }
        }
    }

}
