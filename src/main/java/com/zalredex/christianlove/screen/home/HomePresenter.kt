/*
 * Wires the home top button: each click, bound to the view's scope, calls the view's onBackPressed
 * only while the button is selected, which means the detail child is shown.
 */
package com.zalredex.christianlove.screen.home

import com.zalredex.christianlove.utils.autoDisposable

import io.reactivex.functions.Consumer

class HomePresenter(private val view: HomeContract.View): HomeContract.Presenter {
    override fun start() {
        viewEvent()
    }

    override fun getTimeLine() {
    }

    override fun viewEvent() {
        view.topClick.autoDisposable(view.scopeProvider).subscribe(Consumer {
            if(view.topSelected) {
                view.onBackPressed()
            }
        })
    }
}
