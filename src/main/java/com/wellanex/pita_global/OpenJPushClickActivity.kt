/*
 * Tells the base click activity to open MainActivity.
 */
package com.wellanex.pita_global

import com.wellanex.narwalrobots.app_entry.IOpenJPushClickActivity

class OpenJPushClickActivity : IOpenJPushClickActivity() {
    override fun targetActivity(): Class<*> {
        return MainActivity::class.java
    }

}
