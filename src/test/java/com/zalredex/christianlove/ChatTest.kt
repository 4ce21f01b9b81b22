/*
 * Robolectric tests for the chat list, the chat invite dialog and the chat room, run against the
 * in-process AppServer and the Firebase database. The private helpers set up each scene on the
 * server first: pay buys talents, invite sends or accepts a request, and talking chains both to
 * return a chat key. get, chat and notes read the results back as JSON. MainActivity extensions
 * then open the grid, reach a slot and capture the next started intent. openRoom keeps the
 * ChatActivity controller in roomController, so a test can later drive that room's lifecycle.
 */
package com.zalredex.christianlove

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatEditText
import androidx.recyclerview.widget.RecyclerView
import com.google.firebase.database.FirebaseDatabase
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.network.data.base.Message
import com.zalredex.christianlove.screen.chat.ChatActivity
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.chatinvite.ChatInviteDialog
import com.zalredex.christianlove.screen.info.TimeLineInfoActivity
import com.zalredex.christianlove.screen.main.MainActivity
import okhttp3.MultipartBody
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import server.Account
import server.AppServer

/** Jobs 12 to 14: the chat list, the chat invite dialog and the chat room. */
class ChatTest : AppTest() {

    /**
     * Counts purchases in this test instance, and JUnit makes a new instance for each test. Every
     * purchase therefore carries its own data value: the second pay in a test sends "pay-2".
     */
    private var payments = 0

    /** Buys talents for the member on the server, e.g. "500_talk_talent". */
    private fun pay(account: Account, product: String) {
        // The pre-increment makes the first purchase "pay-1", not "pay-0".
        AppServer.call("POST", "/payments/test", account.token, mapOf("id" to product, "data" to "pay-${++payments}"))
    }

    /** Asks [to] for a chat; the same call from the invited member accepts. */
    private fun invite(from: Account, to: Account) {
        // The status is asserted here, so a refused invite fails the test during setup and not
        // later in the UI.
        assertEquals(200, AppServer.call("POST", "/users/${to.id}/chats", from.token).first)
    }

    /** Two members talking; gives the chat's key. */
    private fun talking(me: Account, her: Account): String {
        // Only [me] is paid for, and the answering invite from [her] must still get 200, or the
        // assert in invite stops the test.
        pay(me, "500_talk_talent")
        invite(me, her)
        invite(her, me)
        // The chat is read from [me]'s side. Its key is the value the chat room intent must carry.
        return chat(me, her)["chatKey"].asString
    }

    /**
     * Only the body of the server's answer is parsed. The status is dropped, so an error body
     * becomes whatever JSON it holds.
     */
    private fun get(account: Account, path: String) = JsonParser().parse(AppServer.call("GET", path, account.token).second)

    /**
     * The tests read chatKey, which is JSON null when no chat was made, and expired from this
     * object.
     */
    private fun chat(account: Account, with: Account): JsonObject = get(account, "/user/chats/${with.id}").asJsonObject

    /**
     * Keeps only each notice's "data" object. The tests treat the first element as the newest
     * notice, for example a chatAccept arriving after a profileVisit.
     */
    private fun notes(account: Account): List<JsonObject> =
        get(account, "/notifications").asJsonArray.map { it.asJsonObject["data"].asJsonObject }

    /**
     * Signing in happens before the start, so MainActivity comes up with this member's session.
     */
    private fun openMain(account: Account): MainActivity {
        signIn(account)
        return start(MainActivity::class.java)
    }

    private fun MainActivity.openGrid(): MainActivity {
        click(R.id.main_bottom_grid)
        // The wait ends only at exactly 21 items. The tests expect their chats in the first slots
        // and empty heart slots after them.
        waitUntil { findViewById<RecyclerView>(R.id.chatlist_recycler)?.adapter?.itemCount == 21 }
        return this
    }

    private fun MainActivity.slot(i: Int): View =
        findViewById<RecyclerView>(R.id.chatlist_recycler).findViewHolderForAdapterPosition(i)!!.itemView

    /** Taps the newest notice in the news tab. */
    private fun MainActivity.tapNews() {
        click(R.id.main_bottom_message)
        // A lambda, not a value, so each call looks the view up again; the row does not exist
        // until the news list loads.
        val news = { findViewById<RecyclerView>(R.id.news_recycler)?.findViewHolderForAdapterPosition(0)?.itemView }
        waitUntil { news() != null }
        click(news()!!)
    }

    private fun MainActivity.nextStarted(): Intent {
        var next: Intent? = null
        // Robolectric removes the intent from the started queue when it is read, so it is kept in
        // next. A second call gets the activity started after it.
        waitUntil { shadowOf(this).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    /**
     * Reads the invite dialog's main text, which some tests wait on because the dialog fills it in
     * after it opens.
     */
    private fun ChatInviteDialog.text() = requireView().findViewById<TextView>(R.id.dialog_chat_invite_txt).text.toString()

    private fun ChatInviteDialog.tap(id: Int) = click(requireView().findViewById<View>(id))

    // ----- 12: chat list

    @Test
    fun chatListOpensTheChatRoom() {
        val me = member("민수")
        val her = member("지은", gender = 1)
        val key = talking(me, her)
        signIn(me)
        // Built by hand, not through openMain, so the controller stays available to take the
        // screen through stop and restart below.
        val screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = screen.get().openGrid()
        // One chat, then empty slots with the heart.
        assertTrue(main.slot(1).findViewById<View>(R.id.item_chatlist_heart).isShown)
        click(main.slot(0))
        val intent = main.nextStarted()
        assertEquals(ChatActivity::class.java.name, intent.component!!.className)
        assertEquals(key, intent.getStringExtra("chatKey"))
        assertEquals(her.id, intent.getIntExtra("targetId", -1))
        assertEquals("지은", intent.getStringExtra("targetName"))
        // Back from the chat room, the list still answers a tap.
        screen.pause().stop().restart().start().resume()
        // Lets real time pass before the same slot is tapped again. HubTest waits the same way
        // before pressing a button a second time.
        Thread.sleep(750)
        click(main.slot(0))
        // Uses the next started intent, since the first one was already taken from the queue.
        assertEquals(ChatActivity::class.java.name, main.nextStarted().component!!.className)
    }

    @Test
    fun chatListRoutesByDirectionAndKey() {
        val me = member("민수")
        val asked = member("지은", gender = 1)
        val asking = member("수진", gender = 1)
        val talking = member("하나", gender = 1)
        // The inviters get talk talents, and [me] alone also gets accept talents. [me] accepts
        // 하나's request with the invite to talking below.
        listOf(me, asking, talking).forEach { pay(it, "500_talk_talent") }
        pay(me, "2_accept_talent")
        // Invites are made oldest first, so in the list 하나 (accepted) comes first, then 수진
        // (received), then 지은 (sent by me, still waiting).
        invite(me, asked)
        invite(asking, me)
        invite(talking, me)
        invite(me, talking)
        val main = openMain(me).openGrid()
        // Newest first: received and accepted, received, sent and waiting.
        click(main.slot(0))
        assertEquals("하나", main.nextStarted().getStringExtra("targetName"))
        click(main.slot(2))
        val already = main.waitForDialog<MessageDialog>()
        assertTrue(already.texts()[0].startsWith("이미 지은님을 친구 추가하셨습니다."))
        // Closes the "already added" dialog before the next tap, so waitForDialog below finds the
        // invite dialog.
        click(already.requireView().findViewById(R.id.dialog_message_btn))
        click(main.slot(1))
        // A received, unanswered invite opens the invite dialog and not the chat room.
        assertEquals("수진님이 대화를 신청했습니다.", main.waitForDialog<ChatInviteDialog>().text())
    }

    // ----- 13: chat invite dialog

    @Test
    fun inviteAcceptedOpensTheChatRoom() {
        val me = member("지은", gender = 1)
        val him = member("민수")
        pay(me, "500_talk_talent")
        pay(him, "500_talk_talent")
        // Only [him] invites, so [me] sees a received invite in slot 0.
        invite(him, me)
        val main = openMain(me).openGrid()
        click(main.slot(0))
        val dialog = main.waitForDialog<ChatInviteDialog>()
        // The dialog has looked at his profile (he is told of the visit).
        waitUntil { notes(him).any { it["type"].asString == "profileVisit" } }
        assertEquals("민수님이 대화를 신청했습니다.", dialog.text())
        dialog.tap(R.id.dialog_chat_invite_confirm)
        val intent = main.nextStarted()
        // The chat key is read from his side, which shows that accepting made one shared chat.
        assertEquals(chat(him, me)["chatKey"].asString, intent.getStringExtra("chatKey"))
        assertEquals(him.id, intent.getIntExtra("targetId", -1))
        // Accepting closes the dialog as well as starting the room.
        assertTrue(main.dialogs().isEmpty())
        // The acceptance notice is newer than the profile visit notice, so it comes first.
        assertEquals("chatAccept", notes(him).first()["type"].asString)
    }

    @Test
    fun deniedInviteTurnsExpiredAndItsNoticeCanBeDeleted() {
        val me = member("지은", gender = 1)
        val him = member("민수")
        pay(him, "500_talk_talent")
        invite(him, me)
        val main = openMain(me).openGrid()
        click(main.slot(0))
        // Cancel denies the invite on the server. The two checks below see that from his side.
        main.waitForDialog<ChatInviteDialog>().tap(R.id.dialog_chat_invite_cancel)
        waitUntil { main.dialogs().isEmpty() }
        assertTrue(chat(him, me)["expired"].asBoolean)
        assertTrue(notes(him).any { it["type"].asString == "chatDeny" })
        // The invitation is still in the news; opened from there it can only be removed.
        main.tapNews()
        val dialog = main.waitForDialog<ChatInviteDialog>()
        // The dialog loads the invite's state after it opens, so the test waits for the expired
        // text before checking the buttons.
        waitUntil { dialog.text() == "기간이 지난 대화 신청입니다." }
        assertFalse(dialog.requireView().findViewById<View>(R.id.dialog_chat_invite_confirm).isShown)
        // The check button deletes the notice, which the last assert confirms from her notice
        // list.
        dialog.tap(R.id.dialog_chat_invite_check)
        waitUntil { main.dialogs().isEmpty() }
        assertTrue(notes(me).none { it["type"].asString == "chatInvite" })
    }

    @Test
    fun acceptedInviteShowsOngoingChatAndOpensProfile() {
        val me = member("지은", gender = 1)
        val him = member("민수")
        pay(him, "500_talk_talent")
        invite(him, me)
        // Her own invite back accepts his, so the invite notice now opens as an ongoing chat.
        invite(me, him)
        val main = openMain(me).apply { tapNews() }
        val dialog = main.waitForDialog<ChatInviteDialog>()
        waitUntil { dialog.text() == "민수님과 대화 중입니다." }
        dialog.tap(R.id.dialog_chat_invite_profile)
        val intent = main.nextStarted()
        assertEquals(TimeLineInfoActivity::class.java.name, intent.component!!.className)
        // The profile is opened by his id, sent as a long extra.
        assertEquals(him.id.toLong(), intent.getLongExtra("id", -1))
    }

    @Test
    fun acceptWithoutTalentGoesToTheStore() {
        // [me] buys nothing, so accepting has no accept talents to spend.
        val me = member("민수")
        val her = member("지은", gender = 1)
        pay(her, "500_talk_talent")
        invite(her, me)
        val main = openMain(me).openGrid()
        click(main.slot(0))
        main.waitForDialog<ChatInviteDialog>().tap(R.id.dialog_chat_invite_confirm)
        val buy = main.waitForDialog<MessageDialog>()
        // This message dialog comes before any store navigation, and only its button moves on.
        assertEquals("수락 달랜트가 부족합니다. 스토어로 이동합니다.", buy.texts()[0])
        click(buy.requireView().findViewById(R.id.dialog_message_btn))
        waitUntil { main.storeFragment.isVisible }
        assertTrue(main.findViewById<View>(R.id.main_bottom_store).isSelected)
        // The store opens on the accept talents the invite needs.
        waitUntil { main.findViewById<View>(R.id.store_accept_btn).isSelected }
        // The refused accept left no chat behind: the chat key is still JSON null.
        assertTrue(chat(her, me)["chatKey"].isJsonNull)
    }

    // ----- 14: chat room

    private lateinit var roomController: ActivityController<ChatActivity>

    /** The member, with a photo, opens the chat room from the chat list. */
    private fun openRoom(me: Account): Pair<MainActivity, ChatActivity> {
        signIn(me)
        // An 8-byte form part named "photos", sent through the app's own API with the member
        // signed in just above.
        val photo = MultipartBody.Part.createFormData("photos", "me.jpg", ByteArray(8).toRequestBody())
        // blockingGet waits for the upload to finish, so the photo exists before the list opens.
        christianloveApi.uploadProfilePhoto(photo).blockingGet()
        val main = openMain(me).openGrid()
        click(main.slot(0))
        // Builds the room from the intent the list tried to start, so ChatActivity gets the key,
        // id and name the list chose.
        roomController = Robolectric.buildActivity(ChatActivity::class.java, main.nextStarted()).setup()
        return main to roomController.get()
    }

    private fun ChatActivity.lines(): List<String> {
        val recycler = findViewById<RecyclerView>(R.id.chat_recycler)
        // Collects text only from attached child rows, in child order. Messages scrolled out of
        // view would be missing from the result.
        return (0 until recycler.childCount).flatMap { texts(recycler.getChildAt(it)) }
    }

    @Test
    fun chatRoomShowsMessagesInTimeOrderAndSends() {
        val me = member("민수")
        val her = member("지은", gender = 1)
        val history = FirebaseDatabase.getInstance().reference.child("message").child(talking(me, her))
        // The newer message, with 2000 as its second argument, is pushed before the 1000 one. The
        // ordered list that follows must therefore come from that value, not from push order.
        history.push().setValue(Message(her.id, 2000, "지은", "두 번째", ""), null)
        history.push().setValue(Message(her.id, 1000, "지은", "첫 번째", ""), null)
        val (_, room) = openRoom(me)
        waitUntil { room.lines() == listOf("첫 번째", "두 번째") }
        // Opening a room first shows the two-hour notice. It is closed before typing.
        val notice = room.waitForDialog<MessageDialog>()
        assertEquals("서로 간에 대화는 2시간 동안 하실 수 있습니다.", notice.texts()[0])
        click(notice.requireView().findViewById(R.id.dialog_message_btn))
        room.findViewById<AppCompatEditText>(R.id.chat_edit).setText("안녕하세요")
        room.click(R.id.chat_ok_btn)
        // Sending clears the box at once, before the message comes back from the database.
        assertEquals("", room.findViewById<AppCompatEditText>(R.id.chat_edit).text.toString())
        waitUntil { room.lines() == listOf("첫 번째", "두 번째", "안녕하세요") }
        waitUntil { notes(her).any { it["type"].asString == "chatCheckMessage" } }
        // Her newest notice carries the message text that was sent.
        assertEquals("안녕하세요", notes(her).first()["message"].asString)
    }

    @Test
    fun typedTextStaysWhileHerMessageArrivesAndAClosedRoomStopsListening() {
        val me = member("민수")
        val her = member("지은", gender = 1)
        val history = FirebaseDatabase.getInstance().reference.child("message").child(talking(me, her))
        history.push().setValue(Message(her.id, 1000, "지은", "첫 번째", ""), null)
        val (_, room) = openRoom(me)
        waitUntil { room.lines() == listOf("첫 번째") }
        val edit = room.findViewById<AppCompatEditText>(R.id.chat_edit)
        edit.setText("안녕")
        history.push().setValue(Message(her.id, 2000, "지은", "두 번째", ""), null)
        // The arriving message must not reset the text box.
        waitUntil { room.lines() == listOf("첫 번째", "두 번째") }
        assertEquals("안녕", edit.text.toString())

        // The adapter is kept before the room is destroyed, so its count can still be read
        // afterwards.
        val messages = room.findViewById<RecyclerView>(R.id.chat_recycler).adapter!!
        roomController.pause().stop().destroy()
        // Written after destroy. It reaches the adapter only if the room still listens.
        history.push().setValue(Message(her.id, 3000, "지은", "세 번째", ""), null)
        // Runs any callback queued on the main thread before counting.
        shadowOf(Looper.getMainLooper()).idle()
        // Still two rows, so the destroyed room took no third message.
        assertEquals(2, messages.itemCount)
    }

    @Test
    fun contactBoughtWithTalentShowsThePhone() {
        val me = member("민수")
        val her = member("지은", gender = 1)
        talking(me, her)
        // Contact talents are bought after the chat exists, so the room opens with them available.
        pay(me, "2_contact_talent")
        val (_, room) = openRoom(me)
        room.click(R.id.chat_phone_btn)
        val ask = room.waitForDialog<ActionDialog>()
        assertEquals("지은님의 연락처를 확인하기 위해 해당 아이템을 사용하시겠습니까?", ask.texts()[0])
        click(ask.requireView().findViewById(R.id.dialog_action_done))
        val button = room.findViewById<TextView>(R.id.chat_phone_btn)
        waitUntil { button.text.startsWith("지은님의 연락처는") }
        // The phone number is read from a test endpoint, which lets the button text be checked
        // exactly.
        val phone = get(me, "/users/${her.id}/contacts/test").asJsonObject["phone"].asString
        assertEquals("지은님의 연락처는 ${phone}입니다", button.text.toString())
        // Using the item is recorded on [me]'s profile as showContact = 1.
        assertEquals(1, get(me, "/user").asJsonObject["showContact"].asInt)
    }

    @Test
    fun emptyMessageRefusedAndContactWithoutTalentLeadsToStore() {
        val me = member("민수")
        val her = member("지은", gender = 1)
        talking(me, her)
        val (main, room) = openRoom(me)
        // Send with an empty box is refused with a dialog and sends nothing.
        room.click(R.id.chat_ok_btn)
        val refused = room.waitForDialog<MessageDialog>()
        assertEquals("대화를 입력 해 주세요.", refused.texts()[0])
        click(refused.requireView().findViewById(R.id.dialog_message_btn))
        room.click(R.id.chat_phone_btn)
        val buy = room.waitForDialog<ActionDialog>()
        assertTrue(buy.texts()[0].contains("연락처 달란트가 필요합니다"))
        click(buy.requireView().findViewById(R.id.dialog_action_done))
        // With no contact talents, the confirm closes the room with RESULT_OK and does not open
        // the store itself.
        assertTrue(room.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(room).resultCode)
        // The chat list gets the answer and opens the store.
        shadowOf(main).receiveResult(room.intent, Activity.RESULT_OK, null)
        waitUntil { main.storeFragment.isVisible }
        assertTrue(main.findViewById<View>(R.id.main_bottom_store).isSelected)
    }
}
