/*
 * Declares the splash screen's callbacks, success() and fail(), and its single profile-request
 * action.
 */
package com.zalredex.christianlove.screen.splash

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

interface SplashContract {
    interface View: BaseView<BasePresenter> {
        fun success()
        fun fail()
    }

    interface Presenter: BasePresenter {
        fun getMyProfile()
    }
}
