// Stand-in for Firebase Analytics, which is not served here: keeps the logged events in memory
// on this device and sends nothing. Only the members the app calls.
package com.google.firebase.analytics

import android.os.Bundle

class FirebaseAnalytics {
    /** The events logged so far, oldest first: name and parameters. */
    val events = mutableListOf<Pair<String, Bundle>>()

    fun logEvent(name: String, params: Bundle) {
        events.add(name to params)
    }

    object Event {
        const val SCREEN_VIEW = "screen_view"
        const val SELECT_ITEM = "select_item"
        const val SHARE = "share"
    }

    object Param {
        const val ITEM_NAME = "item_name"
        const val SCREEN_CLASS = "screen_class"
        const val SCREEN_NAME = "screen_name"
    }
}
