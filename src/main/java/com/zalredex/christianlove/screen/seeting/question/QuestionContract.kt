/*
 * Defines the question screen's view contract: the view exposes action-button clicks and an isEdit
 * flag, and switches among four child screens (LIST, OFTEN, EDIT, READ) through moveFragment.
 */
package com.zalredex.christianlove.screen.seeting.question

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import io.reactivex.Observable
import kotlin.Unit

interface QuestionContract {

    interface Presenter: BasePresenter {
    }

    interface View: BaseView<BasePresenter> {

        enum class Type {
            LIST,
            OFTEN,
            EDIT,
            READ
        }

        var isEdit: Boolean

        val actionClick: Observable<Unit>

        fun editSuccessClick()
        fun moveFragment(type: Type)

    }
}
