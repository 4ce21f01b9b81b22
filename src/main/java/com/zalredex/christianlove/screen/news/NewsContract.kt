/*
 * Defines the news screen's view and presenter contract: the presenter loads or deletes
 * notifications and subscribes to click streams, and the view renders, updates or removes
 * notification rows.
 */
package com.zalredex.christianlove.screen.news

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.Notifications
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface NewsContract {

    interface View : BaseView<BasePresenter> {
        fun setItems(data: List<Notifications>)
        fun updateItem(data: Notifications)
        fun deleteItem(data: Notifications)
    }

    interface Presenter : BasePresenter {
        /**
         * Each click method subscribes to a stream from the list and returns the resulting
         * subscription.
         */
        fun itemClick(clickEvent: Observable<Notifications>): Disposable
        fun deleteClick(clickEvent: Observable<Notifications>): Disposable
        fun getNotifications()
        fun deleteNotifications(data: Notifications)
    }

}
