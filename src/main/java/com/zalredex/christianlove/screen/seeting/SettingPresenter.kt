/*
 * Subscribes to the settings view's top-button clicks, tied to the view's scope, so that a click
 * while the button is selected acts as back. getTimeLine does nothing.
 */
package com.zalredex.christianlove.screen.seeting

import com.zalredex.christianlove.utils.autoDisposable

class SettingPresenter(private val view: SettingContract.View) : SettingContract.Presenter {
    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
        with(view) {
            // The subscription is bound to the view's scopeProvider.
            topClick.autoDisposable(scopeProvider).subscribe {
                // topSelected is read at click time, so clicks on MAIN, where the button is
                // unselected, are ignored.
                if (view.topSelected) onBackPressed()
            }
        }
    }

    override fun getTimeLine() {}
}
