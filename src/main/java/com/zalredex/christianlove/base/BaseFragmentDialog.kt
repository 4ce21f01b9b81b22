/*
 * A dialog base for presenter-driven dialogs. Its subscriptions end when the dialog is destroyed,
 * and its error and message dialogs open on the parent fragment manager, beside this dialog rather
 * than inside it.
 */
package com.zalredex.christianlove.base

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.zalredex.christianlove.screen.dialog.MessageDialog

abstract class BaseFragmentDialog : DialogFragment(), BaseView<BasePresenter> {

    override val scopeProvider: AndroidLifecycleScopeProvider by lazy { AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY) }

    override fun errorApiDialog(message: String) {
        MessageDialog(message).show(parentFragmentManager, "")
    }

    override fun messageDialog(message: String) {
        MessageDialog(message).show(parentFragmentManager, "")
    }
}
