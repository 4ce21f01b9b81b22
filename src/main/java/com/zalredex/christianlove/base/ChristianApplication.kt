/*
 * Stores the application in a global context for code that has none. On Android 8 and later it
 * registers the default-importance notification channel, titled with the app name, when the
 * process starts.
 */
package com.zalredex.christianlove.base

import android.app.Application
import android.app.NotificationChannel
import android.app.NotificationManager
import android.content.Context
import android.os.Build
import com.zalredex.christianlove.R

class ChristianApplication : Application() {

    companion object {
        var context: Context? = null
    }

    override fun onCreate() {
        super.onCreate()
        context = this
        // The push service posts its notifications on this channel.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager::class.java).createNotificationChannel(
                NotificationChannel(getString(R.string.noti_channel_id), getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT)
            )
        }
    }
}
