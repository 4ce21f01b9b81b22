/*
 * Loads notices in two steps: a listing request, then one detail request per listed id, combined
 * with Single.zip so the view gets the details in listing order.
 */
package com.zalredex.christianlove.screen.seeting.notify

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.Notice
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import retrofit2.HttpException
import io.reactivex.Single

class NotifyPresenter(val view: NotifyContract.View) : NotifyContract.Presenter {

    override fun getNotices() {
        christianloveApi.getNotices()
            .autoDisposable(view.scopeProvider)
            .subscribe({ list ->
                // Zip over no notices would end in an error, so an empty listing is shown as it is.
                if (list.isEmpty()) return@subscribe view.setItems(listOf())
                // Load each notice's details and combine them into one list
                Single.zip(list.map { christianloveApi.getNotices(it.id.toLong()) }) { t ->
                    t.map { it as Notice }
                }.autoDisposable(view.scopeProvider)
                    .subscribe({ items ->
                        view.setItems(items)
                    }, {

                        // If any single detail request fails, the whole combined result fails and
                        // setItems is not called with partial data.
                        if (it is HttpException) {
                            view.errorApiDialog(it.getError().data)
                        }
                        it.printStackTrace()
                    })
            }, {
                // This handler covers only the listing request; failures of the detail requests
                // are reported by the inner handler above.
                if (it is HttpException) {
                    view.errorApiDialog(it.getError().data)
                }
                it.printStackTrace()
            })

    }

    override fun start() {
        getNotices()
    }

    /**
     * The notice screen has no click streams to wire, so only start() does work.
     */
    override fun viewEvent() {
    }
}
