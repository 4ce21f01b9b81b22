/*
 * Defines the home screen's contract: the view exposes top-button clicks and selection state and
 * switches between timeline, detail and waiting children, and the presenter reacts.
 */
package com.zalredex.christianlove.screen.home

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView

import io.reactivex.Observable

interface HomeContract {
    interface View: BaseView<BasePresenter>{
        enum class Type {
            TIMELINE,
            TIMELINE_INFO,
            WAITING
        }
        val topClick: Observable<Unit>
        val topSelected: Boolean
        fun moveFragment(type: Type, action: () -> Unit = {})
        fun onBackPressed()
    }
    interface Presenter: BasePresenter {
        fun getTimeLine()
    }
}
