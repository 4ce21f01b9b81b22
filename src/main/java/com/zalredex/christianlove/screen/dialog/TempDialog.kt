/*
 * Shows a two-button dialog: the done button passes a fixed message to the caller's callback and
 * then closes the dialog, while the cancel button only closes it. Both clicks are throttled, and
 * their subscriptions are bound to scopeProvider so they end with the dialog's lifecycle.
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

class TempDialog(private val callBack: CallBack) : BaseFragmentDialog() {
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.dialog_temp, container)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        requireView().findViewById<AppCompatTextView>(R.id.dialog_temp_done).let {
            // The callback runs before dismiss(), so the caller gets the message while the dialog
            // is still attached.
            it.throttleClicks().autoDisposable(scopeProvider).subscribe {
                callBack.itemClick("인증번호가 맞지 않습니다. 인증번호를 알고 계신분만 입장이 가능합니다.")
                dismiss()
            }
        }
        requireView().findViewById<AppCompatTextView>(R.id.dialog_temp_cancel).let {
            it.throttleClicks().autoDisposable(scopeProvider).subscribe {
                dismiss()
            }
        }
    }

    /**
     * The host supplies this through the constructor, and it receives the message string on
     * confirm.
     */
    interface CallBack {
        fun itemClick(data: String)
    }
}
