/*
 * Contract for the question list: the view shows questions and opens one, while the presenter
 * loads them and turns row click events into reloads.
 */
package com.zalredex.christianlove.screen.seeting.question.list

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.Question

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface QuestionListContract {

    interface View :BaseView<BasePresenter>{
        fun setItems(item: List<Question>)
        fun moveQuestionRead(question: Question)
    }

    interface Presenter : BasePresenter{
        /**
         * With the default arguments the call is a plain reload that opens nothing.
         */
        fun getQuestion(isClick: Boolean = false, position: Int= -1)
        fun itemClick(clickEvent: Observable<Int>): Disposable
    }
}
