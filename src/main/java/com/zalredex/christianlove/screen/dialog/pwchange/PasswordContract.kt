/*
 * Defines the password-change dialog's view, which exposes click streams, field text and result
 * callbacks, and its presenter, whose changePassword validates and submits the fields.
 */
package com.zalredex.christianlove.screen.dialog.pwchange

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

import io.reactivex.Observable

interface PasswordContract {


    interface View : BaseView<BasePresenter> {
        fun dismiss()

        val doneClick : Observable<Unit>
        val cancelClick : Observable<Unit>

        val currentPw : String
        val newPw : String
        val newOkPw : String

        fun success()
        fun emptyErrorDialog(id:Int)
    }

    interface Presenter : BasePresenter {
        fun changePassword()
    }
}
