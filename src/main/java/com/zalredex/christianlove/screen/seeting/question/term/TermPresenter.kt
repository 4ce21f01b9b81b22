/*
 * Fetches the terms of service and the privacy policy for a TermContract.View. Each response is
 * stored on the view before success is called. Both requests are bound to the view's
 * scopeProvider, so results that arrive after that scope ends are dropped.
 */
package com.zalredex.christianlove.screen.seeting.question.term

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError

import retrofit2.HttpException

class TermPresenter(private val view: TermContract.View) : TermContract.Presenter {
    /**
     * On success the body goes into view.tos before view.success, because success checks both
     * texts.
     */
    override fun getTos() {
        christianloveApi.getTos()
            .autoDisposable(view.scopeProvider).subscribe({
                view.tos = it.body
                view.success()
            }, {
                // Only HTTP errors open a dialog, using the parsed error data; other failures are
                // only printed.
                if (it is HttpException) {
                    view.errorApiDialog(getError(it).data)
                }
                it.printStackTrace()
            })
    }

    override fun getPrivacy() {
        christianloveApi.getPrivacy()
            .autoDisposable(view.scopeProvider).subscribe({
                view.privacy = it.body
                view.success()
            }, {
                if (it is HttpException) {
                    view.errorApiDialog(getError(it).data)
                }
                it.printStackTrace()
            })
    }

    /**
     * Both requests start at once and may finish in either order, which the view's success check
     * allows for.
     */
    override fun start() {
        getTos()
        getPrivacy()
    }

    override fun viewEvent() {

    }

}
