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
        // A running target gets the tap as a new intent instead of a second instance.
        val target = Intent(this, targetActivity()).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP or Intent.FLAG_ACTIVITY_SINGLE_TOP)
        intent.extras?.let { target.putExtras(it) }
        startActivity(target)
        finish()
    }
}
