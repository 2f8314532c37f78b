package com.wellanex.pita_global

/**
 * Keys read from the message_json payload in MessageTranslator.
 */
object EngagelabMessageConstant {

    // The key of message
    const val MESSAGE_ID = "messageId"

    // message title
    const val TITLE = "title"

    // message content
    const val CONTENT = "content"

    // the key value of extras
    const val EXTRAS = "extras"

    // notification Id
    const val NOTIFICATION_ID = "notificationId"
}
