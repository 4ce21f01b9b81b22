/*
 * Defines the account-deletion dialog's view, with done and cancel click streams plus a success
 * callback, and a presenter whose deleteUser sends the request.
 */
package com.zalredex.christianlove.screen.dialog.secession

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

import io.reactivex.Observable

interface SecessionContract{

    interface View : BaseView<BasePresenter>{
        fun dismiss()
        val doneClick : Observable<Unit>
        val cancelClick : Observable<Unit>

        fun success()
    }

    interface Presenter : BasePresenter{
        fun deleteUser()
    }
}
