/*
 * Defines how the settings main screen and its presenter talk to each other. The view exposes the
 * alarm checkbox state, the stored push token and one click stream per menu row, and it carries
 * out navigation, logout and secession. The presenter only receives alarm changes and logout
 * requests.
 */
package com.zalredex.christianlove.screen.seeting.main

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

import io.reactivex.Observable

import kotlin.Unit

interface SettingMainContract {
    interface View : BaseView<BasePresenter> {
        val alarmCheck: Boolean
        val token: String
        fun alarmChange(isCheck: Boolean)
        val alarmCheckClick: Observable<Unit>
        val notifyClick: Observable<Unit>
        val questionClick: Observable<Unit>
        val profileClick: Observable<Unit>
        val pwEditClick: Observable<Unit>
        val friendClick: Observable<Unit>
        val termsClick: Observable<Unit>
        val logoutClick: Observable<Unit>
        val secessionClick: Observable<Unit>
        /**
         * Menu targets that moveFragment can open, one per navigable row.
         */
        enum class Type{
            NOTIFY, QUESTION, PROFILE, PW, FRIEND, TERM
        }

        fun moveFragment(type: Type)
        fun logout()
        fun secession()
        fun terms()
    }

    interface Presenter: BasePresenter {
        fun alarmChange(isCheck: Boolean)
        fun logout()
    }
}
