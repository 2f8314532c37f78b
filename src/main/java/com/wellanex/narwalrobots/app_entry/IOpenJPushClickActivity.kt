package com.wellanex.narwalrobots.app_entry

import android.app.Activity
import android.content.Intent
import android.os.Bundle

/**
 * Opened by a tapped notification: starts targetActivity() with the tapped intent's extras and
 * finishes.
 */
abstract class IOpenJPushClickActivity : Activity() {
    abstract fun targetActivity(): Class<*>

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        val target = Intent(this, targetActivity())
        intent.extras?.let { target.putExtras(it) }
        startActivity(target)
        finish()
    }
}
