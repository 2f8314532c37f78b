/*
 * String keys for a push message's id, title, content, extras and source SDK.
 */
package com.wellanex.pita_global

object PushMessageConstant {
    /** 推送的消息属于哪个推送sdk */
    const val WHICH_PUSH_SDK = "rom_type"

    const val MSG_ID = "msg_id"
    const val TITLE = "n_title"
    const val CONTENT = "n_content"
    const val EXTRAS = "n_extras"
}
