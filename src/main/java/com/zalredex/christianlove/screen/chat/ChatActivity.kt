/*
 * Runs a one-to-one chat screen for one target and hands its logic to a ChatPresenter. On creation
 * it reads the chat key, target id and target name from the launching intent, and finishes at once
 * if any of them is missing. Otherwise it attaches a ChatAdapter to the recycler, starts the
 * presenter and asks it for the target's contact. From then on the presenter drives the screen
 * through the ChatContract.View methods: throttled click streams, access to the typed text, list
 * updates and dialogs. The presenter's message listener is removed in onDestroy.
 */
package com.zalredex.christianlove.screen.chat

import android.app.Activity
import android.os.Bundle

import androidx.core.content.edit

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.network.data.base.Message
import com.zalredex.christianlove.screen.chat.adapter.ChatAdapter
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.utils.getPinkSpan
import com.zalredex.christianlove.utils.sharedPreferences
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable

import kotlinx.android.synthetic.main.activity_chat.*

class ChatActivity : BaseActivity(), ChatContract.View {
    // Stays uninitialised when the intent lacks an extra, so any code that may run after an early
    // finish() must check it first.
    private lateinit var presenter: ChatPresenter
    private lateinit var adapter: ChatAdapter
    private var name: String = ""
    // Exposed through the contract together with chatKey, so the presenter side can see which
    // conversation this screen shows.
    override var targetId: Long = 0
    override var chatKey: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_chat)

        // All three extras must be present; otherwise the screen closes without setting up the
        // adapter or the presenter.
        if (intent.hasExtra("chatKey")
                && intent.hasExtra("targetId")
                && intent.hasExtra("targetName")) {
            targetId = intent.getIntExtra("targetId", -1).toLong()
            chatKey = intent.getStringExtra("chatKey") ?: ""
            name = intent.getStringExtra("targetName") ?: ""

            adapter = ChatAdapter()
            chat_recycler.adapter = adapter

            presenter = ChatPresenter(this)
            presenter.start()
            presenter.getContact(targetId)
        } else {
            finish()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Guards the early-finish path, where onCreate never created the presenter and touching it
        // would throw.
        if (::presenter.isInitialized) presenter.removeMessageListener()
    }

    override fun visiblePhone(phone: String) {
        chat_phone_btn.isSelected = true
        val text = "${name}님의 연락처는 ${phone}입니다"
        // Pinks the name and the phone inside the sentence; with name "Kim" and phone "010", the
        // ranges are (0,3) and (11,14).
        chat_phone_btn.text = getPinkSpan(this, text, listOf(
                Pair(0, name.length),
                Pair(text.indexOf(phone), text.indexOf(phone) + phone.length)
        ))
    }

    override fun showContactDialog() {
        ActionDialog("${name}님의 연락처를 확인하기 위해 해당 아이템을 사용하시겠습니까?") {
            // Runs only when the user confirms, so the contact item is consumed only after
            // explicit consent.
            presenter.checkPartnerContact(targetId)
        }.show(supportFragmentManager, "")
    }

    override fun showContactErrorDialog() {
        ActionDialog("선택하신 ${name}님의 연락처를 확인하기 위해서는 연락처 달란트가 필요합니다. 스토어에서 연락처 달란트를 구입해주세요.") {
            // Reports RESULT_OK to the launching activity before closing, letting it react to the
            // missing contact item.
            setResult(Activity.RESULT_OK)
            finish()
        }.show(supportFragmentManager, "")
    }

    override fun getPhoneClick(): Observable<Unit> = chat_phone_btn.throttleClicks()

    override fun getBackClick(): Observable<Unit> = chat_back_btn.throttleClicks()

    override fun getSendClick(): Observable<Unit> = chat_ok_btn.throttleClicks()

    override fun getChatEdit(): String = chat_edit.text.toString()

    override fun clearChatEdit() = chat_edit.setText("")

    override fun addItems(item: List<Message>) = adapter.setItems(item)

    override fun sendMessage(item: Message) {
        adapter.addItem(item)

        // A per-target flag in shared preferences makes the two-hour notice appear only on the
        // first message sent to each target, and it stays suppressed across later launches.
        if (!sharedPreferences().getBoolean(targetId.toString(), false)) {
            sharedPreferences().edit {
                putBoolean(targetId.toString(), true)
            }
            MessageDialog("서로 간에 대화는 2시간 동안 하실 수 있습니다.")
                    .show(supportFragmentManager, "")
        }
    }
}
