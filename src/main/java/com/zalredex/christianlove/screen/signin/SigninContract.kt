/*
 * Pairs the sign-in screen with its presenter. The view exposes click streams, the current field
 * text and a navigation hook chosen by Type. The presenter performs login and the email or
 * password lookups by phone.
 */
package com.zalredex.christianlove.screen.signin

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import io.reactivex.Observable

interface SigninContract {
    interface View : BaseView<BasePresenter> {
        val signupClick: Observable<Unit>
        val signinClick: Observable<Unit>
        val findClick: Observable<Unit>
        val email: String
        val password: String

        fun moveActivity(type: Type)

        enum class Type {
            SIGNUP, SIGNIN, FIND
        }
    }

    interface Presenter : BasePresenter {
        fun signIn()
        fun findUserEmail(phone: String)
        fun findPassword(phone: String, email: String)
    }
}
