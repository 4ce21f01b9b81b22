/*
 * Shows a confirmation dialog with a message and done and cancel buttons. Done runs the supplied
 * action and then dismisses, while cancel only dismisses. Back presses and outside taps do not
 * close it, and both click subscriptions are disposed through scopeProvider.
 */
package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks
import kotlinx.android.synthetic.main.dialog_action.*

class ActionDialog(
    private val message: String,
    private val action: () -> Unit = {}
) : BaseFragmentDialog() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_action, container) ?: throw NullPointerException()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCancelable(false)
        dialog_action_txt.text = message
        dialog_action_done.throttleClicks().autoDisposable(scopeProvider).subscribe {
            // The action runs before dismiss, so it executes while the dialog is still shown.
            action()
            dismiss()
        }
        dialog_action_cancel.throttleClicks().autoDisposable(scopeProvider).subscribe {
            dismiss()
        }
    }
}
