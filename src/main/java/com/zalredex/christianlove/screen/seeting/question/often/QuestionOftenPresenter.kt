package com.zalredex.christianlove.screen.seeting.question.often

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.Notice
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError

import io.reactivex.Single

import retrofit2.HttpException

class QuestionOftenPresenter(
    val view: QuestionOftenContract.View
) : QuestionOftenContract.Presenter {

    override fun start() {

    }

    override fun viewEvent() {

    }

    /**
     * Fetches the "qna" listing, then fetches each entry by its id. An empty listing is shown as
     * it is, since zip over no entries ends in an error.
     */
    override fun getOften() {
        christianloveApi.getNotices("qna")
            .autoDisposable(view.scopeProvider).subscribe({
                if (it.isEmpty()) return@subscribe view.setItems(listOf())
                // Load every listed notice and collect the results in order
                Single.zip(it.map { christianloveApi.getNotices(it.id.toLong()) }) {
                    // The zip function receives untyped results, so each one is cast back to
                    // Notice in the listing's order.
                    it.map { it as Notice }
                }.autoDisposable(view.scopeProvider).subscribe({
                    view.setItems(it)
                }) {
                    handleError(it)
                }
            }) {
                handleError(it)
            }
    }

    /**
     * Shows a dialog only for HTTP errors. Every error is also printed.
     */
    private fun handleError(e: Throwable) {
        if (e is HttpException) view.errorApiDialog(e.getError().data)
        e.printStackTrace()
    }
}
