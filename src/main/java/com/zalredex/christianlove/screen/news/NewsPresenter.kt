/*
 * Loads and deletes notifications through christianloveApi and reports the results to the news
 * view. Every subscription is bound through autoDisposable to the view's scopeProvider. When a
 * call fails with an HttpException, its parsed error data is shown in the view's error dialog. The
 * stack trace is printed for every error.
 */
package com.zalredex.christianlove.screen.news

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.Notifications
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

class NewsPresenter(private val view: NewsContract.View) : NewsContract.Presenter {

    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
    }

    override fun itemClick(clickEvent: io.reactivex.Observable<Notifications>): Disposable {
        // Each clicked notification goes straight back to the view, which decides between showing
        // a dialog and setting the headline.
        return clickEvent.autoDisposable(view.scopeProvider).subscribe {
            view.updateItem(it)
        }
    }

    override fun deleteClick(clickEvent: io.reactivex.Observable<Notifications>): Disposable {
        return clickEvent
            .autoDisposable(view.scopeProvider)
            .subscribe {
                deleteNotifications(it)
            }
    }

    override fun deleteNotifications(data: Notifications) {
        // The view removes the row only after the server confirms the delete, so a failed call
        // leaves the list unchanged.
        christianloveApi.deleteNotifications(data.id.toLong())
            .autoDisposable(view.scopeProvider)
            .subscribe(
                {
                    view.deleteItem(data)
                },
                {
                    if (it is HttpException) {
                        view.errorApiDialog(it.getError().data)
                    }
                    it.printStackTrace()
                }
            )
    }

    override fun getNotifications() {
        christianloveApi.getNotification()
            .autoDisposable(view.scopeProvider)
            .subscribe(
                {
                    // These notification types are not listed in the news screen
                    view.setItems(
                        it.filter {
                            // Items matching any of these five types are removed before setItems,
                            // so the first remaining item becomes the headline.
                            it.data.type != "chatDeny" && it.data.type != "joinAccept" && it.data.type != "joinAcceptMan" && it.data.type != "joinDeny" && it.data.type != "loungeWomenChange"
                        }
                    )
                },
                {
                    if (it is HttpException) {
                        view.errorApiDialog(it.getError().data)
                    }
                    it.printStackTrace()
                }
            )
    }


}
