/*
 * Pairs a timeline view, which shows user cards and a countdown and keeps flags for an empty last
 * page, a pending request and resumed state, with a presenter that handles clicks, loads today's
 * and older entries and runs the countdown timer.
 */
package com.zalredex.christianlove.screen.home.timeline

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.User
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface TimeLineContract {


    interface View : BaseView<BasePresenter> {
        fun clickItem(item: User)
        fun addItems(items: List<Pair<User, Boolean>>)
        fun setTimer(hour: String, min: String)
        var isListEmpty: Boolean
        var isRequestContent: Boolean
        var isResume: Boolean
    }

    interface Presenter : BasePresenter {
        fun itemClick(clickEvent: Observable<User>): Disposable
        fun getTimeLineOld()
        fun getTimeLine()
        fun setTimer()
    }
}
