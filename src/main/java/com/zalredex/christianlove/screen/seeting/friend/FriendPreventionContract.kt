/*
 * Defines the contract for the contact-hiding setting. The view exposes its action-button clicks,
 * applies changed rows and saves them. The presenter turns a stream of row clicks into rows whose
 * selection is toggled.
 */
package com.zalredex.christianlove.screen.seeting.friend

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.screen.seeting.friend.adapter.FriendPreventionAdapter

import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface FriendPreventionContract {

    interface View : BaseView<BasePresenter> {
        fun updateAdapter(friendData: FriendPreventionAdapter.FriendData)
        fun getActionClick(): Observable<Unit>
        fun confirm()
    }

    interface Presenter : BasePresenter {
        fun itemClick(clickEvent: Observable<FriendPreventionAdapter.FriendData>): Disposable

    }
}
