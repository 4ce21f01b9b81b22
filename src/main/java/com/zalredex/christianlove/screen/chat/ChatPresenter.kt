/*
 * Drives the chat screen. start wires the view's back, phone and send clicks, then binds
 * messageRef to this chat's Firebase node and attaches one child listener that passes every stored
 * and new message to the view. Sending pushes a Message under that node, and once the write
 * succeeds it asks the REST API to notify the partner. Contact lookup and purchase also go through
 * the API, with subscriptions tied to the view's scope.
 */
package com.zalredex.christianlove.screen.chat

import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.Message
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import com.google.firebase.database.ChildEventListener
import com.google.firebase.database.DataSnapshot
import com.google.firebase.database.DatabaseError
import com.google.firebase.database.DatabaseReference
import com.google.firebase.database.FirebaseDatabase
import retrofit2.HttpException

class ChatPresenter (private val view: ChatContract.View) : ChatContract.Presenter {

    /**
     * Points at message/<view.chatKey>. It is lateinit and assigned only in settingFireBase, so
     * sendMessage or getMessage called before that throws.
     */
    private lateinit var messageRef : DatabaseReference
    /**
     * Kept so removeMessageListener can detach it. It stays null until getMessage runs.
     */
    private var messageListener: ChildEventListener? = null

    override fun sendMessage() {
        val message = view.getChatEdit()
        // An empty field stops here with a dialog. Whitespace-only text is not empty, so it is
        // sent.
        if (message.isEmpty()) {
            view.errorApiDialog("대화를 입력 해 주세요.")
            return
        }
        val profile = UserData.member
        if(profile != null){
            // nickname and photo are forced non-null, so a member missing either throws here
            // instead of showing a dialog.
            val newMessage = Message(profile.id, System.currentTimeMillis(), profile.nickname!!, message, profile.photo!!)
            // push creates a child with a generated key under the chat node. The listener from
            // getMessage then delivers this message to the view as well, including the sender's
            // own copy.
            val pushedPostRef = messageRef.push()
            pushedPostRef.setValue(newMessage) { error, _ ->
                error?.let {
                    view.errorApiDialog("메시지를 전송할 수 없습니다.")
                }?:run {
                    // The partner is notified only after the database confirms the write.
                    sendNotification(view.targetId,newMessage.body)
                }
            }
            // The field is cleared at once, before the write completes, so a failed send leaves no
            // text to retry.
            view.clearChatEdit()
        }else{
            view.errorApiDialog("")
        }
    }

    override fun getContact(id: Long) {
        // Failures are only logged, and the phone number stays hidden.
        autoDisposable(christianloveApi.getContact(id),view.scopeProvider).subscribe ({
            view.visiblePhone(it.phone)
        },{
            it.printStackTrace()
        })
    }

    override fun checkPartnerContact(id: Long) {
        // Purchases first and then fetches the number. On an HTTP error the server message parsed
        // by getError is shown; other errors are only logged.
        autoDisposable(christianloveApi.purchaseContact(id),view.scopeProvider)
            .subscribe ({
                getContact(id)
            },{
                if(it is HttpException){
                    view.errorApiDialog(getError(it).data)
                }

                it.printStackTrace()
            })
    }

    override fun sendNotification(id: Long, message : String) {
        // Fire-and-forget: the result is ignored.
        autoDisposable(christianloveApi.sendNotification(id,message),view.scopeProvider).subscribe()
    }

    override fun settingFireBase () {
        val firebase = FirebaseDatabase.getInstance()
        // Both participants must use the same chatKey to read and write one conversation.
        messageRef = firebase.reference.root.ref.child("message").child(view.chatKey).ref
        getMessage()
    }

    override fun getMessage() {
        // The listener stays until removeMessageListener, and onChildAdded fires once for every
        // existing child before any new ones, so history and live messages arrive through the same
        // path in timeStamp order.
        messageListener = messageRef.orderByChild("timeStamp").addChildEventListener(object : ChildEventListener{
            override fun onChildAdded(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
                // A null result, such as from a child with no value, shows an error dialog with
                // empty text. Later children still arrive.
                val message = dataSnapshot.getValue(Message::class.java)
                message?.let {
                    view.sendMessage(it)
                }?:run {
                    view.errorApiDialog("")
                }
            }

            override fun onChildChanged(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
            }

            override fun onChildRemoved(dataSnapshot: DataSnapshot) {
            }

            override fun onChildMoved(
                dataSnapshot: DataSnapshot,
                previousChildName: String?
            ) {
            }

            override fun onCancelled(error: DatabaseError) {
            }
        })
    }

    /** Called when the screen is destroyed, so no message reaches it after that. */
    fun removeMessageListener() {
        // Removal builds a new query with the same ordering as the one in getMessage. Nothing
        // happens if getMessage never ran.
        messageListener?.let { messageRef.orderByChild("timeStamp").removeEventListener(it) }
    }

    /**
     * settingFireBase is what assigns messageRef, so this must run before any message is sent.
     */
    override fun start() {
        viewEvent()
        settingFireBase()
    }

    override fun viewEvent() {
        autoDisposable(view.getBackClick(),view.scopeProvider).subscribe {
            view.finish()
        }
        autoDisposable(view.getPhoneClick(),view.scopeProvider).subscribe {
            UserData.member?.let {member ->
                if(member.showContact == 0){
                    view.showContactErrorDialog()
                }else{
                    view.showContactDialog()
                }
            }
        }
        autoDisposable(view.getSendClick(),view.scopeProvider).subscribe {
            sendMessage()
        }
    }
}
