/*
 * Shows a non-cancelable form that collects an email and a phone number and passes both, trimmed,
 * to the CallBack on done. When isEmail is true the email group is hidden, yet the email field's
 * text is still read and sent.
 */
package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.LayoutInflater
import android.view.View
import android.view.View.GONE
import android.view.View.VISIBLE
import android.view.ViewGroup
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks
import kotlinx.android.synthetic.main.dialog_find.*

class FindDialog(private val isEmail: Boolean, private val callBack: CallBack) :
    BaseFragmentDialog() {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_find, container) ?: throw NullPointerException()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?)
    {
        super.onViewCreated(view, savedInstanceState)
        setCancelable(false)
        dialog_find_email_group.visibility = if(isEmail) GONE else VISIBLE
        // The formatting watcher inserts separators as digits are typed, so the phone string
        // passed on keeps them, and only surrounding whitespace is trimmed.
        dialog_find_phone.addTextChangedListener(PhoneNumberFormattingTextWatcher())
        dialog_find_done.throttleClicks().autoDisposable(scopeProvider).subscribe{
            // Neither field is checked, so blank inputs reach itemClick as empty strings before
            // the dialog dismisses.
            callBack.itemClick(dialog_find_email.text.toString().trim(),dialog_find_phone.text.toString().trim())
            dismiss()
        }
        dialog_find_cancel.throttleClicks().autoDisposable(scopeProvider).subscribe{
            dismiss()
        }
    }

    interface CallBack {
        fun itemClick(email: String, phone: String)
    }
}
