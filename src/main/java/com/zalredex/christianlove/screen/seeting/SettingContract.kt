/*
 * Defines the settings MVP contract. The view exposes the top button's click stream and selected
 * state and moves among the Type screens, while the presenter adds getTimeLine to the base
 * presenter.
 */
package com.zalredex.christianlove.screen.seeting

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import io.reactivex.Observable

interface SettingContract {
    interface View : BaseView<BasePresenter> {
        val topClick: Observable<Unit>
        fun moveFragment(type: Type)
        fun onBackPressed()
        val topSelected: Boolean

        enum class Type {
            MAIN, NOTIFY, QUESTION, PROFILE, FRIEND, TERM
        }
    }

    interface Presenter : BasePresenter {
        fun getTimeLine()
    }
}
