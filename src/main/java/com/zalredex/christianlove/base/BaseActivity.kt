package com.zalredex.christianlove.base

import androidx.appcompat.app.AppCompatActivity
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.MessageDialog

/**
 * Keeps UserData.currentActivity on the activity in front, which the push service and the dialog
 * hub read to tell whether the app is in the foreground.
 */
abstract class BaseActivity : AppCompatActivity(), BaseView<BasePresenter> {

    /**
     * Everything subscribed on this scope is disposed at ON_DESTROY, whenever it began.
     */
    override val scopeProvider: AndroidLifecycleScopeProvider by lazy { AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY) }

    override fun onResume() {
        super.onResume()
        UserData.currentActivity = this
    }

    override fun onPause() {
        super.onPause()
        // Clears only its own entry, so a pause never wipes another activity that has already
        // taken the slot.
        if (UserData.currentActivity == this) UserData.currentActivity = null
    }

    override fun errorApiDialog(message: String) {
        MessageDialog(message).show(supportFragmentManager, "")
    }

    override fun messageDialog(message: String) {
        MessageDialog(message).show(supportFragmentManager, "")
    }
}
