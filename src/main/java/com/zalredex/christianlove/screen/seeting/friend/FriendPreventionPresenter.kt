/*
 * Turns view events into view calls. start subscribes to the action button so that each click
 * saves through confirm. Each row click is answered with a copy of that row whose isSelected is
 * flipped, for example false becoming true; the view then replaces the stored row.
 */
package com.zalredex.christianlove.screen.seeting.friend

import com.zalredex.christianlove.screen.seeting.friend.adapter.FriendPreventionAdapter
import com.zalredex.christianlove.utils.autoDisposable

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

class FriendPreventionPresenter(private val view: FriendPreventionContract.View) : FriendPreventionContract.Presenter {
    override fun itemClick(clickEvent: Observable<FriendPreventionAdapter.FriendData>): Disposable {
        return clickEvent
            .autoDisposable(view.scopeProvider)
            .subscribe {
                view.updateAdapter(it.copy(isSelected = !it.isSelected))
            }
    }

    override fun viewEvent() {
        view.getActionClick().autoDisposable(view.scopeProvider).subscribe {
            view.confirm()
        }
    }

    override fun start() {
        viewEvent()
    }
}
