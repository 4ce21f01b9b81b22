/*
 * Contract between the question edit screen and its presenter: the view supplies the typed title
 * and content and is told when posting succeeds.
 */
package com.zalredex.christianlove.screen.seeting.question.edit

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

interface QuestionEditContract {
    interface View : BaseView<BasePresenter> {
        val title: String
        val content: String
        fun successClick()
        fun success()
    }
    interface Presenter : BasePresenter {
        fun postQuestion()
    }
}
