/*
 * Shows a non-cancelable dialog with three password fields and done and cancel buttons, acting as
 * the passive view for PasswordChangePresenter. The dialog creates and starts its presenter in
 * onViewCreated, and the presenter subscribes to the two click streams. It then reads the field
 * text through the getters and calls back success, emptyErrorDialog or dismiss.
 */
package com.zalredex.christianlove.screen.dialog.pwchange

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable

class PasswordChangeDialog : BaseFragmentDialog(), PasswordContract.View {

    override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_password, container)
    }

    override fun onStart() {
        super.onStart()
        // Set in onStart because the dialog window exists by then; the dialog fills the screen
        // width and its height follows the layout.
        dialog?.window?.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back press and outside touches do not close the dialog; it closes through the cancel
        // click or after the success message.
        setCancelable(false)

        PasswordChangePresenter(this).start()
    }

    /**
     * Lazy so the button lookup waits until the presenter first reads the stream, after the view
     * exists; requireView() would throw any earlier.
     */
    override val doneClick: Observable<Unit> by lazy {
        requireView().findViewById<AppCompatTextView>(R.id.dialog_password_done).throttleClicks()
    }

    override val cancelClick: Observable<Unit> by lazy {
        requireView().findViewById<AppCompatTextView>(R.id.dialog_password_cancel).throttleClicks()
    }

    /**
     * Read fresh on every access, so the presenter gets the text as typed when done is handled.
     */
    override val currentPw: String
        get() = requireView().findViewById<AppCompatEditText>(R.id.dialog_password_current).text.toString()

    override val newPw: String
        get() = requireView().findViewById<AppCompatEditText>(R.id.dialog_password_new).text.toString()

    override val newOkPw: String
        get() = requireView().findViewById<AppCompatEditText>(R.id.dialog_password_newok).text.toString()

    override fun success() {
        // The message dialog's callback dismisses this dialog too, so both close together after a
        // successful change.
        MessageDialog(getString(R.string.success_change_password)) { dismiss() }.show(childFragmentManager,"")
    }

    override fun emptyErrorDialog(id: Int) {
        MessageDialog(getString(id)).show(childFragmentManager, "")
    }


}
