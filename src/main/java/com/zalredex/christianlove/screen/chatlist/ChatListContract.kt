/*
 * Defines the chat list screen's contract: the presenter loads the personal chat list and maps a
 * stream of tapped chats to a Type, and the view shows the list and opens the matching chat flow.
 */
package com.zalredex.christianlove.screen.chatlist

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.network.data.base.Chat
import io.reactivex.Observable
import io.reactivex.disposables.Disposable

interface ChatListContract {
    /** View **/
    interface View : BaseView<BasePresenter> {
        fun setItems(item: List<Chat?>)

        fun moveChatting(type: Type, chat: Chat)

        enum class Type {
            ACCEPT, //초대 받은 경우
            ALREADY, //이미 초대를 보낸 경우
            CHAT //채팅 중인 경우
        }

    }

    /** Presenter **/
    interface Presenter : BasePresenter {
        fun getPersonalChatting()


        fun itemClick(clickEvent: Observable<Chat>): Disposable
    }
}
