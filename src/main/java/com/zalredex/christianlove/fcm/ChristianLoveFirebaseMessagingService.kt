/*
 * Turns each incoming push data payload into either an in-app dialog or a system notification.
 * When UserData.currentActivity is set, it builds a ChristianDialogHub, gives it the sender's id,
 * nickname and photo for six user-related types, and shows it with the type and message. Otherwise
 * it saves the whole payload as JSON under lastPushMessage in shared preferences and posts a
 * notification whose tap opens SplashActivity. Only the data map is read.
 */
package com.zalredex.christianlove.fcm

import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.os.Build
import android.util.Log

import androidx.core.app.NotificationCompat

import com.zalredex.christianlove.R
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.hub.ChristianDialogHub
import com.zalredex.christianlove.screen.splash.SplashActivity
import com.zalredex.christianlove.utils.sharedPreferences
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson

class ChristianLoveFirebaseMessagingService : FirebaseMessagingService() {

    override fun onNewToken(token: String) {
        super.onNewToken(token)
    }

    override fun onMessageReceived(remoteMessage: RemoteMessage) {

        remoteMessage.data.let { data ->
            val title = data["title"]
            val message = data["message"]
            val type = data["type"]

            Log.d("ChristianLoveFirebaseMe", "onMessageReceived: data=$data")

            // The choice rests only on whether currentActivity is non-null.
            if (UserData.currentActivity != null) {
                ChristianDialogHub().also { dialog ->
                    when (type) {
                        "chatInvite", "follow", "profileVisitMore", "profileVisit", "chatAccept", "userSuggest" -> {
                            // Absent keys get defaults. The id becomes -1 when user.id is missing
                            // or not a number, so "12a" gives -1. The nickname becomes the text
                            // "null" because toString is called on a null value. The photo is
                            // trimmed of leading and trailing spaces and control characters, or
                            // left empty when the key is absent.
                            dialog.setOtherUser(
                                ChristianDialogHub.DialogUserData(
                                    id = data["user.id"]?.toLongOrNull() ?: -1,
                                    nickname = data["user.nickname"].toString(),
                                    photo = (if (data.containsKey("user.photo")) data["user.photo"].toString().trim { it <= ' ' } else "")
                                )
                            )
                        }
                    }

                }.run {
                    // Types outside the six above reach showDialog with no user attached. A
                    // missing type or message is passed as the string "null".
                    showDialog(
                        type.toString(),
                        message.toString()
                    )
                }
            } else {
                // The full data map is stored as one JSON string, and each push overwrites the
                // previous one.
                sharedPreferences().edit().also { editor ->
                    editor.putString("lastPushMessage", Gson().toJson(data))
                    editor.apply()
                }
                // From Android O on, notifications must name a channel. Older versions use the
                // builder without a channel.
                val builder = if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                    NotificationCompat.Builder(this, getString(R.string.noti_channel_id))
                }
                else{
                    NotificationCompat.Builder(this)
                }
                val notificationManager = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
                builder.run {
                    setAutoCancel(true)
                    setSmallIcon(R.mipmap.ic_launcher)
                    setDefaults(NotificationCompat.DEFAULT_ALL)

                    setContentTitle(title)
                    setContentText(message)
                    setTicker(message)

                    // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent across
                    // pushes. FLAG_IMMUTABLE satisfies the mutability flag that Android 12 and
                    // later targets require.
                    setContentIntent(
                        PendingIntent.getActivity(this@ChristianLoveFirebaseMessagingService, 0,
                        Intent(applicationContext, SplashActivity::class.java),
                        PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE)
                    )
                }
                // Fixed id 0 means a new push replaces the previous notification instead of
                // stacking beside it.
                notificationManager.notify(0, builder.build())
            }
        }
    }

}
