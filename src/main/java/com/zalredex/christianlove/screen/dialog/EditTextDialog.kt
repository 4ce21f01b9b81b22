/*
 * Shows a non-cancelable dialog with a message above a text field and passes the entered text to
 * action on done. An empty field keeps the dialog open, refocuses the field and opens a nested
 * MessageDialog. Cancel dismisses without calling action.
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
import kotlinx.android.synthetic.main.dialog_edittext.*

class EditTextDialog(
    private val message: String,
    private val action: (String) -> Any = {}
) : BaseFragmentDialog() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_edittext, container) ?: throw NullPointerException()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        setCancelable(false)
        dialog_edittext_txt.text = message
        dialog_edittext_edit.requestFocus()
        dialog_edittext_done.throttleClicks().autoDisposable(scopeProvider).subscribe {
            val edit = dialog_edittext_edit.text.toString()
            // Only a zero-length string is rejected, so a field of spaces alone reaches action
            // unchanged.
            if (edit.isEmpty()) {
                dialog_edittext_edit.requestFocus()
                // The prompt is shown through childFragmentManager with an empty tag, so it is
                // nested under this dialog.
                MessageDialog("이름을 입력 하세요.").show(childFragmentManager, "")
            } else {
                // Whatever action returns is ignored, and the dialog closes only after action
                // completes.
                action(edit)
                dismiss()
            }
        }
        dialog_edittext_cancel.throttleClicks().autoDisposable(scopeProvider).subscribe {
            dismiss()
        }
    }
}
