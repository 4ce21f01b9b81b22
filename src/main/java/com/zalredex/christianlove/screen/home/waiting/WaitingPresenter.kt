/*
 * Links the view's two throttled click streams to its handlers: the main button calls mainClick
 * and the info button calls moveTimeLine. Each subscription is bound to the view's scope provider,
 * so it is disposed along with the view.
 */
package com.zalredex.christianlove.screen.home.waiting

import com.zalredex.christianlove.utils.autoDisposable

class WaitingPresenter(private val view: WaitingContract.View):WaitingContract.Presenter {
    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
        view.getMainClick().autoDisposable(view.scopeProvider)
            .subscribe{
                view.mainClick()
            }
        view.getInfoClick().autoDisposable(view.scopeProvider)
            .subscribe {
                view.moveTimeLine()
            }
    }

}
