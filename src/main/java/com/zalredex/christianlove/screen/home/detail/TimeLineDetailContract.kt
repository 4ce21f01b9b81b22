/*
 * Declares how the user detail screen and its presenter interact: the view holds the shown user,
 * exposes click streams and item counts, and offers the dialogs the presenter chooses between.
 */
package com.zalredex.christianlove.screen.home.detail

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.User

import io.reactivex.Observable

interface TimeLineDetailContract {
    interface View: BaseView<BasePresenter> {
        /**
         * Names the missing item that blocks an action; the presenter picks it from the counts
         * below and passes it to errorNeedTypeDialog.
         */
        enum class Type{
            TALK,
            AGAIN,
        }
        var user: User
        var isAgain: Boolean
        val isOldUser : Boolean
        fun initView()

        val talkClick: Observable<Unit>
        val prayerClick: Observable<Unit>
        val heart1Click: Observable<Unit>
        val heart2Click: Observable<Unit>
        val heart3Click: Observable<Unit>
        val heart4Click: Observable<Unit>
        val heart5Click: Observable<Unit>
        val reportClick: Observable<Unit>
        /**
         * A count of zero marks that item as missing and blocks talk and prayer clicks.
         */
        val talkTalentCount: Int
        val againTalentCount: Int
        fun showTalkDialog()
        fun showAlreadyTalkDialog()
        fun moveChatting()
        fun showRatingDialog(number: Int)
        fun showPrayerDialog()
        fun showReportDialog()
        fun errorNeedTypeDialog(type: Type, isPrayer: Boolean)
        fun changeRating(number: Int)
        fun successReport()

        fun errorRating()
    }
    interface Presenter: BasePresenter {
        fun getUserProfile(id: Long)
        fun talk()
        fun prayer()
        fun rating(number: Int)
        fun report(data: String)
    }
}
