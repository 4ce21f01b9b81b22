/*
 * Shows a message dialog with one button that cannot be cancelled; the button runs the caller's
 * action and then dismisses. The message text is set once in onViewCreated, and the click
 * subscription is tied to scopeProvider.
 */
package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks

class MessageDialog(
    private val message: String,
    private val action : () -> Unit = {}
) : BaseFragmentDialog() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_message, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back presses and taps outside do not close it, so the action is reached only through the
        // button.
        setCancelable(false)

        requireView().findViewById<AppCompatTextView>(R.id.dialog_message_txt).text = message

        requireView().findViewById<AppCompatTextView>(R.id.dialog_message_btn).apply {
            throttleClicks().autoDisposable(scopeProvider).subscribe {
                // Runs before dismiss; the default lambda does nothing.
                action.invoke()
                dismiss()
            }
        }
    }
}
