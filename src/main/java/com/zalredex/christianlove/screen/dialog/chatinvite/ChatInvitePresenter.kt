/*
 * Drives a chat-invite dialog. On start it wires the view's click streams, then loads the personal
 * chat list and the target user's profile to pick one of three modes. The chosen mode is kept in
 * the presenter's type field, and the check, confirm and cancel handlers each branch on it, so
 * clicks made before the loads finish act as READY. Each network call is bound to the view's scope
 * provider, and each HTTP failure is shown through errorApiDialog before the stack trace is
 * printed.
 */
package com.zalredex.christianlove.screen.dialog.chatinvite

import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import com.zalredex.christianlove.utils.getGender
import com.uber.autodispose.SingleSubscribeProxy
import retrofit2.HttpException

class ChatInvitePresenter(private val view: ChatInviteContract.View)
    : ChatInviteContract.Presenter {

    /**
     * Mode shared by all click handlers. It starts as READY and changes only after both loads in
     * getPersonalChattingList succeed.
     */
    private var type = ChatInviteContract.View.Type.READY

    override fun viewEvent() {
        view.checkClick.autoDisposable(view.scopeProvider).subscribe {
            when (type) {
                ChatInviteContract.View.Type.DELETE -> deleteNotifications()
                ChatInviteContract.View.Type.ALREADY -> view.dismiss()
                ChatInviteContract.View.Type.READY -> view.dismiss()
                else -> {
                }
            }
        }

        // ALREADY and READY both go through requestChattingOrConfirmF, which may open a purchase
        // screen instead of calling the API.
        view.confirmClick.autoDisposable(view.scopeProvider).subscribe {
            when (type) {
                ChatInviteContract.View.Type.DELETE -> view.dismiss()
                ChatInviteContract.View.Type.ALREADY -> requestChattingOrConfirmF()
                ChatInviteContract.View.Type.READY -> requestChattingOrConfirmF()
                else -> {
                }
            }
        }

        // Only READY mode calls the deny endpoint; the other modes just close the dialog.
        view.cancelClick.autoDisposable(view.scopeProvider).subscribe {
            when (type) {
                ChatInviteContract.View.Type.DELETE -> view.dismiss()
                ChatInviteContract.View.Type.ALREADY -> view.dismiss()
                ChatInviteContract.View.Type.READY -> deleteChattingOrDeny()
                else -> {
                }
            }
        }

        view.profileClick.autoDisposable(view.scopeProvider).subscribe {
            view.profileAction()
        }
    }

    override fun getPersonalChattingList() {
        christianloveApi.getPersonalChattingList()
            .autoDisposable(view.scopeProvider).subscribe({
                // Matches the sender against view.targetId parsed to Int; a non-numeric id throws here,
                // and no match leaves chat null.
                val chat = it.firstOrNull { it.sender.id == view.targetId.toInt() }
                // A chat from this sender counts if it has a key or has expired
                val isChatKey = chat != null && (chat.chatKey != null || chat.expired == true)
                // The profile is fetched only after the chat list succeeds, so its subscription is
                // nested, and a failure in either call reports its own error.
                getUserProfile(view.targetId.toInt())
                    .subscribe({
                        // This check runs before isChatKey. A list entry with expired true and no
                        // key makes isChatKey true, but if the profile's chat is also expired and
                        // keyless, DELETE wins over ALREADY.
                        if (it.chat != null && it.chat?.expired == true
                            && it.chat?.chatKey == null) {
                            type = ChatInviteContract.View.Type.DELETE
                            view.deleteNotification()
                        } else {
                            if (isChatKey) {
                                type = ChatInviteContract.View.Type.ALREADY
                                // chat!! holds here because isChatKey is true only when chat is
                                // non-null.
                                view.alreadyChat(chat!!)
                            } else {
                                type = ChatInviteContract.View.Type.READY
                                view.readyChatInvite()
                            }
                        }
                    }, {
                        if (it is HttpException)
                            view.errorApiDialog(it.getError().data)
                        it.printStackTrace()
                    })
            }, {
                if (it is HttpException)
                    view.errorApiDialog(it.getError().data)
                it.printStackTrace()
            })
    }

    /**
     * Returns the subscribe proxy without subscribing, so the caller supplies the handlers; the
     * Int id is widened to Long for the API.
     */
    override fun getUserProfile(id: Int): SingleSubscribeProxy<User> = christianloveApi.getUserProfile(id.toLong())
        .autoDisposable(view.scopeProvider)

    override fun deleteChattingOrDeny() {
        christianloveApi.deleteChattingOrDeny(view.targetId.toLong())
            .autoDisposable(view.scopeProvider).subscribe({
                view.chattingDeny()
            }, {
                if (it is HttpException)
                    view.errorApiDialog(it.getError().data)
                it.printStackTrace()
            })
    }

    override fun deleteNotifications() {
        // With no notification on the view nothing is sent and the dialog stays open.
        view.notifications?.let {
            christianloveApi.deleteNotifications(it.id.toLong())
                .autoDisposable(view.scopeProvider).subscribe({
                    view.dismiss()
                }, {
                    if (it is HttpException)
                        view.errorApiDialog(it.getError().data)
                    it.printStackTrace()
                })
        }
    }

    override fun requestChattingOrConfirmF() {
        // With no member loaded the click does nothing.
        UserData.member?.let { member ->
            if (member.gender.getGender().toInt() != 0
                && member.accept <= 1) {
                view.showAcceptBuy()
            } else {
                // Needs more than one diamond: with 1 the buy screen opens, with 2 the request is
                // sent with false as its second argument.
                if (member.diamonds > 1) {
                    christianloveApi.requestChattingOrConfirmF(view.targetId.toLong(), false)
                        .autoDisposable(view.scopeProvider).subscribe({
                            view.success(it)
                        }, {
                            if (it is HttpException)
                                view.errorApiDialog(it.getError().data)
                            it.printStackTrace()
                        })
                } else {
                    view.showTalkBuy()
                }
            }
        }
    }

    /**
     * viewEvent runs before the load, so clicks are handled at once under the initial READY mode.
     */
    override fun start() {
        viewEvent()
        getPersonalChattingList()
    }
}
