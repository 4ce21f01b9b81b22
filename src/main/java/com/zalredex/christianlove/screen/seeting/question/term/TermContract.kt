/*
 * Pairs the terms screen, which holds the terms and privacy texts and is told when one arrives,
 * with a presenter that fetches both texts.
 */
package com.zalredex.christianlove.screen.seeting.question.term

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

interface TermContract {
    interface View : BaseView<BasePresenter> {
        var privacy: String
        var tos: String

        fun success()
    }
    interface Presenter : BasePresenter {
        fun getTos()
        fun getPrivacy()
    }
}
