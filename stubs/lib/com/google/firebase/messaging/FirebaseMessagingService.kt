// Stand-in for Firebase Cloud Messaging's FirebaseMessagingService: a plain Service whose
// subclasses get new tokens and push messages; the host delivers a push by calling
// onMessageReceived with a RemoteMessage.
package com.google.firebase.messaging

import android.app.Service
import android.content.Intent
import android.os.IBinder

abstract class FirebaseMessagingService : Service() {

    open fun onNewToken(token: String) {}

    open fun onMessageReceived(remoteMessage: RemoteMessage) {}

    override fun onBind(intent: Intent?): IBinder? = null
}
