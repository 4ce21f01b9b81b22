/*
 * Shows a non-cancelable confirmation dialog for deleting the account and acts as the view for
 * SecessionPresenter, which it creates and starts once its view exists. After a successful delete
 * the presenter calls success, which runs the caller's action and closes the dialog.
 */
package com.zalredex.christianlove.screen.dialog.secession

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatTextView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable

/**
 * action defaults to a no-op, so callers that need no follow-up can omit it.
 */
class SecessionDialog(private val action: () -> Unit = {}) : BaseFragmentDialog(), SecessionContract.View {

    override fun onCreateView(
      inflater: LayoutInflater,
      container: ViewGroup?,
      savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.dialog_secession, container)
    }

    override fun onStart() {
        super.onStart()
        dialog?.window?.setLayout(
          ViewGroup.LayoutParams.MATCH_PARENT,
          ViewGroup.LayoutParams.WRAP_CONTENT
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        setCancelable(false)

        SecessionPresenter(this).start()
    }

    // Lazy so the button lookup waits until the presenter subscribes in onViewCreated, when
    // requireView() succeeds.
    override val doneClick: Observable<Unit> by lazy {
        requireView().findViewById<AppCompatTextView>(R.id.dialog_secession_done).throttleClicks()
    }

    override val cancelClick: Observable<Unit> by lazy {
        requireView().findViewById<AppCompatTextView>(R.id.dialog_secession_cancel).throttleClicks()
    }


    override fun success() {
        // The action runs before dismiss, while the dialog is still attached.
        action.invoke()
        dismiss()
    }
}
