/*
 * Loads the timeline for the view: getTimeLine fetches today's entries, and getTimeLineOld fetches
 * older ones five at a time using a "next" cursor. Both calls do nothing without a logged-in
 * member. Every subscription is tied to the view's scope through autoDisposable. Entries reach the
 * view as pairs flagged false for today and true for older pages. setTimer runs one countdown to
 * tomorrow's lunch time and pushes zero-padded hours and minutes to the view.
 */
package com.zalredex.christianlove.screen.home.timeline

import android.os.CountDownTimer
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import com.zalredex.christianlove.utils.getGender
import com.zalredex.christianlove.utils.getTomorrowLunchTime
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import io.reactivex.functions.Consumer
import java.util.Date
import retrofit2.HttpException

class TimeLinePresenter(private val view: TimeLineContract.View) : TimeLineContract.Presenter {

    /**
     * Paging cursor sent as "next". Each older page replaces it with the server's value.
     */
    private var next = 0
    /**
     * Created on the first setTimer call. The null check stops a second call from starting another
     * timer.
     */
    private var countDownTimer: CountDownTimer? = null

    override fun itemClick(clickEvent: Observable<User>): Disposable =
        clickEvent
            .autoDisposable(view.scopeProvider)
            .subscribe(Consumer {
                view.clickItem(it)
            })

    override fun getTimeLineOld() {
        UserData.member?.let { member ->
            christianloveApi.getLoungeOld(
                hashMapOf(
                    Pair("gender", member.gender.getGender()),
                    Pair("limit", "5"),
                    Pair("next", next.toString())
                )
            )
                .autoDisposable(view.scopeProvider)
                .subscribe(
                    {
                        view.isRequestContent = false
                        next = it.next
                        view.addItems(it.items.map { item -> Pair(item, true) })
                    },
                    {
                        // A failed page may be asked for again. Only HTTP errors carry a server
                        // payload to show; other failures are just logged.
                        view.isRequestContent = false
                        if (it is HttpException)
                            view.errorApiDialog(it.getError().data)
                        it.printStackTrace()
                    })

        }
    }

    override fun getTimeLine() {
        UserData.member?.let {
            // Today's list takes no parameters. The member is only checked for being present.
            christianloveApi.getLoungeToday()
                .autoDisposable(view.scopeProvider)
                .subscribe(
                    {
                        view.isRequestContent = false
                        // Older pages start again from the first after today's list is loaded anew.
                        next = 0
                        view.addItems(it.map { item -> Pair(item, false) })
                    },
                    {
                        if (it is HttpException)
                            view.errorApiDialog(it.getError().data)
                        it.printStackTrace()
                    })
        }
    }

    override fun setTimer() {
        if (countDownTimer == null) {
            // The countdown lasts from now until tomorrow's lunch time and ticks once a second.
            // Because onFinish is empty, the text keeps the value from the last tick.
            countDownTimer = object : CountDownTimer(getCalculateTime(), 1000) {
                override fun onFinish() {
                }

                override fun onTick(time: Long) {
                    // Ticks that arrive while the view is paused are skipped, but the countdown
                    // keeps running.
                    if (view.isResume) {
                        // Worked example: time 5,430,000 ms gives 5,430,000 / 3,600,000 = 1 hour
                        // and 5,430,000 / 60,000 = 90, which % 60 is 30 minutes. The result is
                        // shown as "01" and "30", and seconds are dropped.
                        val hourValue = (time / (1000 * 60 * 60) % 24).toInt()
                        val minValue = (time / (1000 * 60) % 60).toInt()
                        var hour = hourValue.toString()
                        var min = minValue.toString()

                        // Adds a leading zero so both values always have two digits, for example 7
                        // becomes "07".
                        if (hourValue < 10) {
                            hour = 0.toString() + hourValue.toString()
                        }

                        if (minValue < 10) {
                            min = 0.toString() + minValue.toString()
                        }

                        view.setTimer(hour, min)
                    }
                }
            }.start()
        }

    }

    fun cancelTimer() {
        countDownTimer?.cancel()
    }

    private fun getCalculateTime(): Long =
        getTomorrowLunchTime() - Date().time

    override fun viewEvent() {}
    override fun start() {}
}
