/*
 * Drives the user detail screen: it subscribes to the view's clicks, checks the required counts
 * before talking or praying, and maps each request's outcome to a view dialog. Every request reads
 * its target from view.user, so getUserProfile must have filled it, and every subscription is
 * bound to the view's scope provider. HTTP errors are handled by their error name; other errors
 * are only printed.
 */
package com.zalredex.christianlove.screen.home.detail

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError

import io.reactivex.functions.Consumer

import retrofit2.HttpException

class TimeLineDetailPresenter(private val view: TimeLineDetailContract.View): TimeLineDetailContract.Presenter {

    override fun talk() {
        christianloveApi.requestChattingOrConfirmF(view.user.id.toLong(), false)
            .autoDisposable(view.scopeProvider)
            .subscribe({
                // A null or empty chat key means no chat exists yet, so the talk dialog is
                // offered; any key opens the chat.
                if(it.chatKey.isNullOrEmpty()){
                    view.showTalkDialog()
                } else {
                    view.moveChatting()
                }
            }, {
                // Conflict and ItemNotFound return early. Any other HTTP error shows the API
                // message and is then printed, as are non-HTTP errors.
                if(it is HttpException) {
                    when(it.getError().name){
                        "Conflict" ->{
                            view.showAlreadyTalkDialog()
                            return@subscribe
                        }
                        "ItemNotFound" -> {
                            view.errorNeedTypeDialog(TimeLineDetailContract.View.Type.AGAIN, false)
                            return@subscribe
                        }
                        else -> {
                            view.errorApiDialog(it.getError().data)
                        }
                    }
                }
                it.printStackTrace()
            })
    }

    override fun prayer() {
        christianloveApi.requestPrayer(view.user.id)
            .autoDisposable(view.scopeProvider)
            .subscribe({
                view.showPrayerDialog()
            }, {
                if(it is HttpException) {
                    // A Conflict is treated like success and shows the same prayer dialog.
                    if (it.getError().name == "Conflict") {
                        view.showPrayerDialog()
                        return@subscribe
                    }
                    view.errorApiDialog(it.getError().data)
                }
                it.printStackTrace()
            })
    }

    override fun getUserProfile(id: Long) {
        christianloveApi.getUserProfile(id)
            .autoDisposable(view.scopeProvider)
            .subscribe({
                // The user is replaced before initView so the view draws the fetched profile; a
                // failure leaves the old user in place.
                view.user = it
                view.initView()
            }, {
                it.printStackTrace()
            })
    }

    override fun rating(number: Int) {
        // A non-null votedScore means this user was already rated, so no request is sent.
        if(view.user.votedScore != null) {
            view.errorRating()
            return
        }
        christianloveApi.requestRating(view.user.id, number)
            .autoDisposable(view.scopeProvider)
            .subscribe({
                // The view's rating changes only after the server accepts it.
                view.changeRating(number)
                view.showRatingDialog(number)
            }, {
                if(it is HttpException) {
                    view.errorApiDialog(it.getError().data)
                }
                it.printStackTrace()
            })
    }

    override fun report(data: String) {
        // The given text is sent along with the user id.
        christianloveApi.reportUser(view.user.id.toLong(), data)
            .autoDisposable(view.scopeProvider)
            .subscribe({
                view.successReport()
            }, {
                if(it is HttpException) {
                    view.errorApiDialog(it.getError().data)
                }
                it.printStackTrace()
            })
    }

    /**
     * Returns the first missing item, or null. For an old user with isAgain set, talk is checked
     * before again: talk 3 and again 0 gives AGAIN, and talk 0 gives TALK. Otherwise only the talk
     * count matters, so again 0 with talk 2 gives null.
     */
    private fun getErrorType(): TimeLineDetailContract.View.Type? {
        val talkTalentCheck = view.talkTalentCount == 0
        val againTalentCheck = view.againTalentCount == 0
        return if(view.isOldUser && view.isAgain){
            if(talkTalentCheck){
                TimeLineDetailContract.View.Type.TALK
            } else if(againTalentCheck) {
                TimeLineDetailContract.View.Type.AGAIN
            } else {
                null
            }
        } else {
            if(talkTalentCheck){
                TimeLineDetailContract.View.Type.TALK
            } else {
                null
            }
        }
    }


    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
        // Talk and prayer clicks send their request only when no item is missing; prayer passes
        // true so the dialog knows where the click came from.
        view.talkClick.autoDisposable(view.scopeProvider).subscribe(Consumer {
            getErrorType()?.run {
                view.errorNeedTypeDialog(this, false)
            } ?: run {
                talk()
            }
        })
        view.prayerClick.autoDisposable(view.scopeProvider).subscribe(Consumer {
            getErrorType()?.run {
                view.errorNeedTypeDialog(this, true)
            } ?: run {
                prayer()
            }
        })

        // Each heart button rates with its position, 1 through 5.
        view.heart1Click.autoDisposable(view.scopeProvider).subscribe(Consumer {
            rating(1)
        })
        view.heart2Click.autoDisposable(view.scopeProvider).subscribe(Consumer {
            rating(2)
        })
        view.heart3Click.autoDisposable(view.scopeProvider).subscribe(Consumer {
            rating(3)
        })
        view.heart4Click.autoDisposable(view.scopeProvider).subscribe(Consumer {
            rating(4)
        })
        view.heart5Click.autoDisposable(view.scopeProvider).subscribe(Consumer {
            rating(5)
        })
        // A report click only opens the dialog; no request is sent from here.
        view.reportClick.autoDisposable(view.scopeProvider).subscribe(Consumer {
            view.showReportDialog()
        })
    }
}
