/*
 * Links the frequently-asked screen to its presenter: getOften loads Notice entries and delivers
 * them through the view's setItems.
 */
package com.zalredex.christianlove.screen.seeting.question.often

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.Notice

interface QuestionOftenContract {

    interface View : BaseView<BasePresenter> {
        fun setItems(item: List<Notice>)
    }

    interface Presenter : BasePresenter {
        fun getOften()
    }
}
