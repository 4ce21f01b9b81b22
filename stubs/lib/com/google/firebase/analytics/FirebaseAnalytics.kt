// Stand-in for Firebase Analytics: events go to the log instead of to a server.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.joinToString { "$it=${params.get(it)}" }
        Log.i(TAG, "logEvent: $name {$values}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instance = FirebaseAnalytics()

        /** The context is not touched: callers may ask before their activity has one. */
        @JvmStatic
        fun getInstance(context: Context): FirebaseAnalytics = instance
    }
}
