/*
 * Defines the two sides of the chat screen. The View supplies click streams, the typed text, the
 * target id and the chat key, and it renders messages, the phone number and dialogs. The Presenter
 * covers Firebase setup, fetching and sending messages, the contact lookup and notifications.
 */
package com.zalredex.christianlove.screen.chat

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.Message

import io.reactivex.Observable

interface ChatContract {

    interface View : BaseView<BasePresenter> {
        fun visiblePhone(phone: String)
        fun getPhoneClick(): Observable<Unit>
        fun getBackClick(): Observable<Unit>
        fun getSendClick(): Observable<Unit>
        fun getChatEdit(): String
        fun clearChatEdit()
        fun addItems(item: List<Message>)
        fun sendMessage(item: Message)
        fun showContactDialog()
        fun showContactErrorDialog()

        /**
         * Lets the presenter close the screen; an Activity's own finish() satisfies this.
         */
        fun finish()

        /**
         * Kept mutable so that the implementing view can fill these values from its launch data.
         */
        var targetId: Long
        var chatKey: String
    }

    interface Presenter : BasePresenter {
        fun settingFireBase()
        fun getMessage()
        fun sendMessage()
        fun getContact(id: Long)
        fun checkPartnerContact(id: Long)
        fun sendNotification(id: Long, message: String)
    }
}
