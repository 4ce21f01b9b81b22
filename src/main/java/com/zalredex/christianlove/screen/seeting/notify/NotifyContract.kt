/*
 * Pairs a presenter that fetches notices with a view that receives the finished list through
 * setItems.
 */
package com.zalredex.christianlove.screen.seeting.notify

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.Notice

interface NotifyContract {
    interface Presenter : BasePresenter {
        fun getNotices()
    }

    interface View : BaseView<BasePresenter> {
        fun setItems(item: List<Notice>)
    }
}
