/*
 * Defines the main screen's contract. The presenter sends the push token, and the view exposes
 * five tab click streams and moveFragment, whose Type values match the bottom tabs one to one.
 */
package com.zalredex.christianlove.screen.main

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import io.reactivex.Observable

interface MainContract {
    interface Presenter : BasePresenter {
        fun updateFcmToken(token: String)
    }

    /**
     * View is typed with BasePresenter rather than MainContract.Presenter.
     */
    interface View : BaseView<BasePresenter> {
        /**
         * action defaults to a no-op and runs after the transaction commit is scheduled.
         */
        fun moveFragment(type: Type, action: () -> Unit = {})

        val homeClick: Observable<Unit>
        val storeClick: Observable<Unit>
        val messageClick: Observable<Unit>
        val gridClick: Observable<Unit>
        val settingClick: Observable<Unit>

        enum class Type {
            HOME,
            STORE,
            MESSAGE,
            GRID,
            SETTING
        }

    }
}
