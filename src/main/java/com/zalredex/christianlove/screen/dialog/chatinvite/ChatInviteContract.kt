/*
 * Defines the view and presenter contract for a chat-invite dialog. The view exposes click
 * streams, the current notifications and a target id, and offers outcome methods such as ready,
 * already chatting, buy prompts, success and deny. The presenter declares profile lookup, request
 * or confirm, chat-list, delete or deny, and notification-removal operations.
 */
package com.zalredex.christianlove.screen.dialog.chatinvite

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.network.data.base.Notifications
import com.zalredex.christianlove.network.data.base.User
import com.uber.autodispose.SingleSubscribeProxy

import io.reactivex.Observable

interface ChatInviteContract {

    interface View : BaseView<BasePresenter> {
        val profileClick: Observable<Unit>
        val confirmClick: Observable<Unit>
        val checkClick: Observable<Unit>
        val cancelClick: Observable<Unit>

        /**
         * This is nullable and mutable, so implementations must handle it being absent or
         * replaced.
         */
        var notifications: Notifications?

        val targetId: String

        fun readyChatInvite() // 채팅 신청이 가능
        fun alreadyChat(senderChat: Chat) // 이미 채팅중인 경우
        fun showTalkBuy()
        fun showAcceptBuy()
        fun success(chat: Chat)
        fun dismiss()
        fun deleteNotification()
        fun chattingDeny()
        fun profileAction()

        enum class Type {
            DELETE, ALREADY, READY
        }
    }

    interface Presenter : BasePresenter {
        /**
         * This returns an AutoDispose proxy, so the caller subscribes to the User result inside a
         * lifecycle scope that is already bound.
         */
        fun getUserProfile(id : Int) : SingleSubscribeProxy<User>
        fun requestChattingOrConfirmF()
        fun getPersonalChattingList()
        fun deleteChattingOrDeny()
        fun deleteNotifications()
    }

}
