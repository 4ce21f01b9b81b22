// Stand-in for TedPermission 2.x: asks the platform whether the permissions are granted and tells
// the listener. It shows no system prompt (the host grants or denies them); a denial comes back
// later on the main thread, as after the library's prompt, with the denied message as a Toast.
package com.gun0912.tedpermission

import android.content.Context
import android.content.pm.PackageManager
import android.os.Handler
import android.os.Looper
import android.widget.Toast
import androidx.core.content.ContextCompat

object TedPermission {

    @JvmStatic
    fun with(context: Context) = Builder(context)

    class Builder internal constructor(private val context: Context) {
        private var listener: PermissionListener? = null
        private var deniedMessage: CharSequence? = null
        private var permissions: Array<out String> = emptyArray()

        fun setPermissionListener(listener: PermissionListener): Builder {
            this.listener = listener
            return this
        }

        /** The rationale goes with a system prompt, which this stand-in never shows. */
        fun setRationaleMessage(stringRes: Int): Builder = this

        fun setRationaleMessage(message: String): Builder = this

        fun setDeniedMessage(stringRes: Int): Builder = setDeniedMessage(context.getString(stringRes))

        fun setDeniedMessage(message: String): Builder {
            deniedMessage = message
            return this
        }

        fun setPermissions(vararg permissions: String): Builder {
            this.permissions = permissions
            return this
        }

        fun check() {
            val denied = permissions.filter {
                ContextCompat.checkSelfPermission(context, it) != PackageManager.PERMISSION_GRANTED
            }
            if (denied.isEmpty()) {
                listener?.onPermissionGranted()
            } else {
                Handler(Looper.getMainLooper()).post {
                    deniedMessage?.let { Toast.makeText(context, it, Toast.LENGTH_LONG).show() }
                    listener?.onPermissionDenied(denied.toMutableList())
                }
            }
        }
    }
}
