/*
 * Shows an invitation to chat and lets ChatInvitePresenter drive it. The dialog exposes throttled
 * clicks on four buttons, the presenter answers through the View callbacks, and each callback
 * redraws the state or closes the dialog. The builder setters must run before the view is created,
 * because onViewCreated reads the photo URL once. Acceptance hands the chat to onSuccess, a
 * missing purchase sends the user to the store tab, and the profile button calls onProfile.
 */
package com.zalredex.christianlove.screen.dialog.chatinvite

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.Chat
import com.zalredex.christianlove.network.data.base.Notifications
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.main.MainContract
import com.zalredex.christianlove.screen.store.StoreContract
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable

/**
 * Answers a chat invitation from the member with targetId: accept, deny, or remove an expired one.
 * onSuccess gets the chat once it is accepted; onProfile opens the member's profile.
 */
class ChatInviteDialog(
    private val nickname: String,
    override val targetId: String,
    private val onSuccess: (Chat) -> Unit,
    private val onProfile: () -> Unit
) : BaseFragmentDialog(), ChatInviteContract.View {

    /**
     * Exposed through ChatInviteContract.View and set only by setNotification.
     */
    override var notifications: Notifications? = null
    private var photoUrl = ""

    /**
     * Returns this so the setters chain before show.
     */
    fun setPhotoUrl(url: String): ChatInviteDialog {
        photoUrl = url
        return this
    }

    fun setNotification(notifications: Notifications?): ChatInviteDialog {
        this.notifications = notifications
        return this
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.dialog_chat_invite, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Back and outside taps cannot close it; only the button outcomes end the dialog.
        setCancelable(false)
        if (photoUrl.isNotEmpty()) view.findViewById<AppCompatImageView>(R.id.dialog_chat_invite_image).imageLoad(photoUrl)
        // The ready state is drawn before the presenter starts, so the presenter's callbacks can
        // replace it.
        readyChatInvite()
        ChatInvitePresenter(this).start()
    }

    /**
     * Each getter looks the button up again and returns a new stream. requireView throws before
     * onViewCreated, so subscribe only after the view exists.
     */
    override val profileClick: Observable<Unit> get() = requireView().findViewById<View>(R.id.dialog_chat_invite_profile).throttleClicks()
    override val confirmClick: Observable<Unit> get() = requireView().findViewById<View>(R.id.dialog_chat_invite_confirm).throttleClicks()
    override val checkClick: Observable<Unit> get() = requireView().findViewById<View>(R.id.dialog_chat_invite_check).throttleClicks()
    override val cancelClick: Observable<Unit> get() = requireView().findViewById<View>(R.id.dialog_chat_invite_cancel).throttleClicks()

    /** An open invitation shows accept and deny (close, once accepted); an expired one shows only its removal. */
    private fun showState(message: String, isOpen: Boolean, cancel: Int = R.string.chat_invite_close) {
        requireView().findViewById<AppCompatTextView>(R.id.dialog_chat_invite_txt).text = message
        requireView().findViewById<AppCompatTextView>(R.id.dialog_chat_invite_cancel).setText(cancel)
        requireView().findViewById<View>(R.id.dialog_chat_invite_confirm).visibility = if (isOpen) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.dialog_chat_invite_check).visibility = if (isOpen) View.GONE else View.VISIBLE
    }

    override fun readyChatInvite() = showState(getString(R.string.chat_invite_ready, nickname), true, R.string.chat_invite_cancel)

    override fun alreadyChat(senderChat: Chat) = showState(getString(R.string.chat_invite_already, nickname), true)

    override fun deleteNotification() = showState(getString(R.string.chat_invite_expired), false)

    override fun showTalkBuy() = moveStore(R.string.chat_invite_talk_buy, StoreContract.View.Type.TALK)

    override fun showAcceptBuy() = moveStore(R.string.chat_invite_accept_buy, StoreContract.View.Type.ACCEPT)

    private fun moveStore(message: Int, storeType: StoreContract.View.Type) {
        MessageDialog(getString(message)) {
            // Finishes whatever non-main screen is in front, so the store tab of the main activity
            // becomes visible, then opens the product type asked for.
            UserData.currentActivity?.let { if (it !is MainActivity) it.finish() }
            UserData.mainActivity?.let { mainActivity ->
                mainActivity.moveFragment(MainContract.View.Type.STORE) {
                    mainActivity.storeFragment.clickEvent(storeType)
                }
            }
        }.show(parentFragmentManager, "")
        // The message dialog sits on parentFragmentManager, so dismissing this one leaves it
        // showing.
        dismiss()
    }

    /**
     * onSuccess runs before dismiss, while the dialog is still attached.
     */
    override fun success(chat: Chat) {
        onSuccess(chat)
        dismiss()
    }

    override fun chattingDeny() = dismiss()

    override fun profileAction() {
        onProfile()
        dismiss()
    }
}
