// Stand-in for Firebase Analytics: events go to the log instead of to a server.
package com.google.firebase.analytics

import android.content.Context
import android.os.Bundle
import android.util.Log
import java.util.WeakHashMap

class FirebaseAnalytics private constructor() {

    fun logEvent(name: String, params: Bundle?) {
        val values = params?.keySet()?.joinToString { "$it=${params.get(it)}" }
        Log.i(TAG, "logEvent: $name {$values}")
    }

    companion object {
        private const val TAG = "FirebaseAnalytics"
        private val instances = WeakHashMap<Context, FirebaseAnalytics>()

        /** One instance for each application, found through the context's application, as Firebase does. */
        @JvmStatic
        @Synchronized
        fun getInstance(context: Context): FirebaseAnalytics =
            instances.getOrPut(context.applicationContext) { FirebaseAnalytics() }
    }
}
