/*
 * Routes each tab click stream to moveFragment with the matching Type, and sends the push token to
 * christianloveApi. Every subscription is bound to view.scopeProvider. start should run once after
 * the view exists, because each call adds another set of click subscriptions.
 */
package com.zalredex.christianlove.screen.main

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable

class MainPresenter(private val view : MainContract.View) : MainContract.Presenter {

    override fun updateFcmToken(token: String) {
        // The result is ignored and a failure only logged. The call ends with the view's scope, and
        // an empty token is still sent.
        christianloveApi.updateFCMToken(token).autoDisposable(view.scopeProvider).subscribe({}, { it.printStackTrace() })
    }

    override fun start() {
        viewEvent()
    }

    /**
     * MESSAGE and GRID are what MainActivity maps to NewsFragment and ChatListFragment, so
     * renaming either side must keep the pairs matched.
     */
    override fun viewEvent() {
        view.homeClick.autoDisposable(view.scopeProvider).subscribe { view.moveFragment(MainContract.View.Type.HOME) }
        view.gridClick.autoDisposable(view.scopeProvider).subscribe { view.moveFragment(MainContract.View.Type.GRID) }
        view.messageClick.autoDisposable(view.scopeProvider).subscribe { view.moveFragment(
            MainContract.View.Type.MESSAGE) }
        view.settingClick.autoDisposable(view.scopeProvider).subscribe { view.moveFragment(MainContract.View.Type.SETTING) }
        view.storeClick.autoDisposable(view.scopeProvider).subscribe { view.moveFragment(
            MainContract.View.Type.STORE) }
    }

}
