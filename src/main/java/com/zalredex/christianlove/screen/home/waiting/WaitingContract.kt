/*
 * Declares the waiting screen's view, which exposes main and info click streams and view-switching
 * and navigation actions, plus a presenter that adds nothing to BasePresenter.
 */
package com.zalredex.christianlove.screen.home.waiting

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import io.reactivex.Observable

interface WaitingContract {

    interface View : BaseView<BasePresenter> {
        fun getMainClick(): Observable<Unit>
        fun getInfoClick(): Observable<Unit>

        fun mainClick()
        fun changeView()
        fun changeFirstView()
        fun moveTimeLine()
    }

    interface Presenter : BasePresenter {
    }
}
