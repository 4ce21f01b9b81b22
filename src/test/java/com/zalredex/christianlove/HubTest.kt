/*
 * Tests for ChristianDialogHub and the push service. Each hub test builds a hub, sets the other
 * member when one is needed, calls showDialog with a type and message, then checks the dialog that
 * opens in MainActivity and what its buttons start or change on the server. The push tests build
 * the messaging service with Robolectric and feed it data. With MainActivity started, a push shows
 * the dialog and posts no notification. With no activity started, the push is saved in preferences
 * and posted as a notification that opens SplashActivity.
 */
package com.zalredex.christianlove

import android.app.Activity
import android.app.Notification
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import com.google.firebase.messaging.RemoteMessage
import com.google.gson.Gson
import com.google.gson.reflect.TypeToken
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.fcm.ChristianLoveFirebaseMessagingService
import com.zalredex.christianlove.screen.chat.ChatActivity
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.EditTextDialog
import com.zalredex.christianlove.screen.dialog.ImageMessageDialog
import com.zalredex.christianlove.screen.dialog.chatinvite.ChatInviteDialog
import com.zalredex.christianlove.screen.dialog.hub.ChristianDialogHub
import com.zalredex.christianlove.screen.home.detail.TimeLineDetailFragment
import com.zalredex.christianlove.screen.info.TimeLineInfoActivity
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.splash.SplashActivity
import com.zalredex.christianlove.utils.sharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowActivity
import server.Account
import server.AppServer

/** Jobs 15 and 26: the dialog hub for each push or notification type, and an incoming push. */
class HubTest : AppTest() {

    /**
     * With no [from], no other user is set, which suits types that need no one, such as a notice
     * or a name change.
     */
    private fun hub(from: Account? = null, nickname: String = "") = ChristianDialogHub().apply {
        from?.let { setOtherUser(ChristianDialogHub.DialogUserData(it.id.toLong(), nickname, "")) }
    }

    private fun started(activity: Activity): Intent {
        var next: Intent? = null
        // Reading the next started intent removes it from Robolectric's queue, so it is kept in
        // next.
        waitUntil { shadowOf(activity).nextStartedActivity?.also { next = it } != null }
        return next!!
    }

    private fun assertChat(chat: Intent, with: Account, nickname: String, viewer: Account) {
        assertEquals(ChatActivity::class.java.name, chat.component!!.className)
        // The expected key is read from [viewer]'s side of the chat with [with].
        val key = json(AppServer.call("GET", "/user/chats/${with.id}", viewer.token)).asJsonObject["chatKey"].asString
        assertEquals(key, chat.getStringExtra("chatKey"))
        assertEquals(with.id, chat.getIntExtra("targetId", -1))
        assertEquals(nickname, chat.getStringExtra("targetName"))
    }

    private fun push(data: Map<String, String>) =
        Robolectric.buildService(ChristianLoveFirebaseMessagingService::class.java).create().get().onMessageReceived(RemoteMessage(data))

    /**
     * A getter, so every read fetches the current notification list.
     */
    private val notifications get() = shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).allNotifications

    @Test
    fun chatInviteIsAcceptedIntoTheChat() {
        val man = member("민수").also(::giveTalk)
        val woman = member("지은", 1).also(::giveTalk)
        // The invite is made through the server, so the hub dialog has a real pending invite to
        // accept.
        AppServer.call("POST", "/users/${woman.id}/chats", man.token)
        signIn(woman)
        val main = start(MainActivity::class.java)
        hub(man, "민수").showDialog("chatInvite", "민수님이 대화를 신청하였습니다.")
        val invite = main.waitForDialog<ChatInviteDialog>()
        // The dialog shows its own wording ("신청했습니다") and not the message passed to showDialog.
        assertTrue(invite.texts().contains("민수님이 대화를 신청했습니다."))
        click(invite.requireView().findViewById(R.id.dialog_chat_invite_confirm))
        assertChat(started(main), man, "민수", woman)
    }

    @Test
    fun chatAcceptOpensTheChatOrShowsTheServerError() {
        val man = member("민수").also(::giveTalk)
        val woman = member("지은", 1)
        signIn(man)
        val main = start(MainActivity::class.java)
        val accepted = "지은님이 대화 신청을 수락하였습니다."
        fun accept() {
            hub(woman, "지은").showDialog("chatAccept", accepted)
            val dialog = main.waitForDialog<ActionDialog>()
            assertTrue(dialog.texts().contains(accepted))
            click(dialog.requireView().findViewById(R.id.dialog_action_done))
        }
        // The first accept runs with no chat on the server and ends in the "no chat history"
        // dialog.
        accept()
        confirm(main, "대화 내역이 없습니다.")
        // Both invites make the chat, so the second accept opens it with her key, id and name.
        AppServer.call("POST", "/users/${woman.id}/chats", man.token)
        AppServer.call("POST", "/users/${man.id}/chats", woman.token)
        accept()
        assertChat(started(main), woman, "지은", man)
    }

    @Test
    fun nameChangeAsksForANewNickname() {
        val man = member("민수")
        signIn(man)
        val main = start(MainActivity::class.java)
        hub().showDialog("nameChangePush", "닉네임을 변경해 주세요.")
        val dialog = main.waitForDialog<EditTextDialog>()
        assertTrue(dialog.texts().contains("닉네임을 변경해 주세요."))
        val done = dialog.requireView().findViewById<View>(R.id.dialog_edittext_done)
        // Done with an empty field gives the "enter a name" dialog and leaves the nickname
        // unchanged.
        click(done)
        confirm(main, "이름을 입력 하세요.")
        dialog.requireView().findViewById<EditText>(R.id.dialog_edittext_edit).setText("새민수")
        // Lets real time pass before the second press of the same button.
        Thread.sleep(750)
        click(done)
        waitUntil { json(AppServer.call("GET", "/user", man.token)).asJsonObject["nickname"].asString == "새민수" }
        // Both the server and the app's in-memory member get the new nickname.
        waitUntil { UserData.member?.nickname == "새민수" }
    }

    @Test
    fun profileVisitOpensTheVisitorsProfile() {
        val woman = member("지은", 1).also(::giveProfile)
        signIn(member("민수"))
        val main = start(MainActivity::class.java)
        hub(woman, "지은").showDialog("profileVisit", "지은님이 회원님의 프로필을 방문하였습니다.")
        val dialog = main.waitForDialog<ImageMessageDialog>()
        assertTrue(dialog.texts().contains("지은님이 회원님의 프로필을 방문하였습니다."))
        click(dialog.requireView().findViewById(R.id.dialog_image_message_profile))
        var next: ShadowActivity.IntentForResult? = null
        waitUntil { shadowOf(main).nextStartedActivityForResult?.also { next = it } != null }
        // The profile is started for a result with request code 999.
        assertEquals(999, next!!.requestCode)
        assertEquals(TimeLineInfoActivity::class.java.name, next!!.intent.component!!.className)
        // Built from the captured intent, so the new activity gets the visitor's id.
        val opened = Robolectric.buildActivity(TimeLineInfoActivity::class.java, next!!.intent).setup()
        waitUntil { (await(opened.get(), R.id.timeline_info_nick) as TextView).text.toString() == "지은,${AGE}세" }

        // Recreated, as after a rotation: one page, of the same member.
        val info = opened.recreate().get()
        waitUntil { (await(info, R.id.timeline_info_nick) as TextView).text.toString() == "지은,${AGE}세" }
        assertEquals(1, info.supportFragmentManager.fragments.filterIsInstance<TimeLineDetailFragment>().size)
    }

    @Test
    fun joinAcceptRefreshesHomeAndJoinDenyOpensTheProfile() {
        val man = member("민수", approved = false)
        signIn(man)
        val main = start(MainActivity::class.java)
        await(main, R.id.waiting_main_btn)
        // Approved on the server first; the joinAcceptMan dialog then leads home to reload.
        AppServer.approve(man.id)
        hub().showDialog("joinAcceptMan", "가입이 승인되었습니다.")
        confirm(main, "가입이 승인되었습니다.")
        // Approved: the home shows the first-visit info that leads to the timeline.
        await(main, R.id.waiting_info_btn)

        hub().showDialog("joinDeny", "프로필을 다시 작성해 주세요.")
        confirm(main, "프로필을 다시 작성해 주세요.")
        await(main, R.id.profile_tab)
        // Checked on the app's local member only. The server is not changed in this test.
        assertFalse(UserData.member!!.isApproved)
    }

    @Test
    fun otherTypesShowTheirMessage() {
        signIn(member("민수"))
        val main = start(MainActivity::class.java)
        hub().showDialog("notice", "새 공지사항이 등록되었습니다.")
        confirm(main, "새 공지사항이 등록되었습니다.")
        // The text comes from the nickname given to setOtherUser. The message argument is empty.
        ChristianDialogHub().setOtherUser(ChristianDialogHub.DialogUserData(7, "지은", "")).showDialog("chatCheckMessage", "")
        confirm(main, "지은 님에게 이미 대화를 요청한 상태입니다.\n지은 님의 대화 수락을 기다려 주세요.")
    }

    @Test
    fun pushWithTheAppInFrontShowsTheDialog() {
        val woman = member("지은", 1)
        signIn(member("민수"))
        val main = start(MainActivity::class.java)
        // The user's id and nickname are sent as flat "user.id" and "user.nickname" keys.
        push(mapOf(
            "type" to "profileVisit", "title" to "프로필 방문", "message" to "지은님이 회원님의 프로필을 방문하였습니다.",
            "user.id" to "${woman.id}", "user.nickname" to "지은"
        ))
        val dialog = main.waitForDialog<ImageMessageDialog>()
        assertTrue(dialog.texts().contains("지은님이 회원님의 프로필을 방문하였습니다."))
        // With the app in front, no system notification is posted.
        assertTrue(notifications.isEmpty())
    }

    @Test
    fun pushInTheBackgroundIsStoredAndNotified() {
        // No activity is started in this test, so the service takes the background path.
        val data = mapOf("type" to "chatDeny", "title" to "대화 거절", "message" to "지은님이 대화 신청을 거절하였습니다.")
        push(data)
        val stored = app.sharedPreferences().getString("lastPushMessage", "")
        // The whole push map is saved as JSON under "lastPushMessage" and reads back equal to what
        // was sent.
        assertEquals(data, Gson().fromJson<Map<String, String>>(stored, object : TypeToken<Map<String, String>>() {}.type))
        // single() also shows that exactly one notification was posted.
        val notification = notifications.single()
        assertEquals("대화 거절", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString())
        assertEquals("지은님이 대화 신청을 거절하였습니다.", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString())
        // Tapping it opens SplashActivity, not a deeper screen.
        val open = shadowOf(notification.contentIntent).savedIntent
        assertEquals(SplashActivity::class.java.name, open.component!!.className)
    }
}
