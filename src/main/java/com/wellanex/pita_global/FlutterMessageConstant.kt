package com.wellanex.pita_global

/**
 * Message keys sent to Flutter
 */
object FlutterMessageConstant {
    // message id
    const val msg = "msgId"

    // the key value of push sdk flag
    const val whichPushSDK = "whichPushSDK"

    // message title
    const val title = "title"

    // message content
    const val content = "content"

    // the key value of extras
    const val extras = "extras"
}
