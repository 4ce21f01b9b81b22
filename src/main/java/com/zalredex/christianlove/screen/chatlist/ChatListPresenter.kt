/*
 * Loads the user's personal chats into the view and turns tapped chats into navigation requests.
 * start loads the list, and itemClick subscribes to the adapter's click stream. Both subscriptions
 * end with the view's scope. checkMoveChat picks a Type from two facts: whether the user sent the
 * invite and whether a chatKey exists.
 */
package com.zalredex.christianlove.screen.chatlist

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import com.zalredex.christianlove.utils.isSender
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import retrofit2.HttpException

class ChatListPresenter(private val view: ChatListContract.View) : ChatListContract.Presenter {


    override fun getPersonalChatting() {
        // The subscription is tied to the view's scope provider, so results are not delivered
        // after that scope ends.
        christianloveApi.getPersonalChattingList().autoDisposable(view.scopeProvider)
            .subscribe({
                view.setItems(it)
            }, {
                // Only HTTP errors show the API error dialog with the parsed error data. Every
                // error's stack trace is printed.
                if(it is HttpException){
                    view.errorApiDialog(it.getError().data)
                }
                it.printStackTrace()
            })
    }

    override fun itemClick(clickEvent: Observable<Chat>): Disposable {
        return clickEvent.autoDisposable(view.scopeProvider)
            .subscribe {
                checkMoveChat(it)
            }
    }

    /**
     * The decision depends only on the chatKey. A chat with a key always opens as CHAT. A chat
     * without a key gives ALREADY for the sender and ACCEPT for the receiver.
     */
    private fun checkMoveChat(chat: Chat) {
        if (chat.isSender) {
            if (chat.chatKey.isNullOrEmpty()) {
                //상대방이 수락을 안해서 못만난 경우
                view.moveChatting(ChatListContract.View.Type.ALREADY, chat)
            } else {
                //서로 채팅 걸고 완료한 경우
                view.moveChatting(ChatListContract.View.Type.CHAT, chat)
            }
        } else {
            if (chat.chatKey.isNullOrEmpty()) {
                //초대받았는데 수락 하는 경우
                view.moveChatting(ChatListContract.View.Type.ACCEPT, chat)
            } else {
                //초대받아서 채팅중인 경우
                view.moveChatting(ChatListContract.View.Type.CHAT, chat)
            }

        }
    }

    override fun viewEvent() {

    }

    /**
     * viewEvent is empty, so start only triggers the list request.
     */
    override fun start() {
        viewEvent()
        getPersonalChatting()
    }
}
