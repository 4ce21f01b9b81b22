/*
 * Shared helpers and tests for the home tab. The helpers are top-level so that HubTest can use
 * them too. Some set up server state directly: a photo upload, profile fields and a talk talent
 * purchase. Others wait for a shown view, find a text in a view tree, or confirm a message dialog.
 * mainOnTimeline writes a per-member preference flag before starting MainActivity, so home opens
 * on the timeline and not on the first-visit info. HomeTest then covers the waiting screen,
 * timeline paging with its next-introduction timer, and the profile detail's actions, including
 * the path to the store.
 */
package com.zalredex.christianlove

import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.FragmentActivity
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonElement
import com.google.gson.JsonParser
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.info.TimeLineInfoActivity
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.store.StoreContract
import com.zalredex.christianlove.screen.store.StoreFragment
import com.zalredex.christianlove.utils.sharedPreferences
import java.time.Duration
import java.util.Calendar
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.MultipartBody
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import server.Account
import server.AppServer

/** The age the app shows for the test members, born 1995 (the birth year counts as one). */
val AGE = Calendar.getInstance()[Calendar.YEAR] - 1995 + 1

/** Gives the member a photo, uploaded as the app uploads one, and a full profile. */
fun giveProfile(account: Account) {
    // A 16-byte multipart part named "photos" with an image/jpeg type.
    val photo = MultipartBody.Builder().setType(MultipartBody.FORM)
        .addFormDataPart("photos", "me.jpg", ByteArray(16).toRequestBody("image/jpeg".toMediaType())).build()
    // Posted with a fresh OkHttpClient and the member's bearer token, so it does not rely on who
    // is signed into the app. The AppServer.start() result is used as the base URL prefix.
    OkHttpClient().newCall(
        Request.Builder().url(AppServer.start() + "user/photos").header("Authorization", "Bearer ${account.token}").post(photo).build()
    ).execute().close()
    // Every profile field is sent as a string. The profile test checks how these values appear on
    // screen.
    AppServer.call(
        "PATCH", "/user", account.token, mapOf(
            "attended" to "사랑의교회", "location" to "1", "personality" to "2", "bloodtype" to "1", "height" to "165",
            "cigarette" to "1", "alcohol" to "2"
        )
    )
}

/** 500 talk talents bought on the server, as a store purchase does. */
fun giveTalk(account: Account) {
    // The data value depends only on the member's id, so a second call for the same member repeats
    // it.
    AppServer.call("POST", "/payments/test", account.token, mapOf("id" to "500_talk_talent", "data" to "purchase-${account.id}"))
}

/**
 * Ignores the status and parses only the body.
 */
fun json(answer: Pair<Int, String>): JsonElement = JsonParser().parse(answer.second)

/** The view showing exactly [text] in a view tree. */
fun findText(view: View, text: String): View? = when {
    // Matches the whole text exactly and returns the TextView itself. Callers click its parent
    // when they want the row.
    view is TextView && view.text.toString() == text -> view
    // Depth-first in child order, so the first match found in the tree wins.
    view is ViewGroup -> (0 until view.childCount).firstNotNullOfOrNull { findText(view.getChildAt(it), text) }
    else -> null
}

/** Waits until the view [id] is on screen. */
fun AppTest.await(activity: Activity, id: Int): View {
    var view: View? = null
    // isShown also needs every ancestor visible, so a view in a hidden tab never ends the wait.
    waitUntil { activity.findViewById<View>(id)?.takeIf { it.isShown }?.also { view = it } != null }
    return view!!
}

/** Waits for a message dialog showing [message] and presses its button. */
fun AppTest.confirm(activity: FragmentActivity, message: String) {
    with(activity) {
        // Waits for any open message dialog whose texts include [message]. Other dialogs that are
        // open at the same time are ignored.
        waitUntil { dialogs().any { it is MessageDialog && message in it.texts() } }
        // Looks the dialog up again, since the wait only stored a boolean.
        click(dialogs().first { it is MessageDialog && message in it.texts() }.requireView().findViewById(R.id.dialog_message_btn))
    }
}

/** The main screen of a member past the first visit, whose home opens on the timeline. */
fun AppTest.mainOnTimeline(account: Account): MainActivity {
    signIn(account)
    // The key is the member's id. The app sets the same flag after the first visit, and commit
    // writes it synchronously, before the start.
    app.sharedPreferences().edit().putBoolean("${account.id}", true).commit()
    return start(MainActivity::class.java)
}

/** Jobs 7, 8 and 9: the home tab's waiting screen, timeline and profile detail. */
class HomeTest : AppTest() {

    /** The timeline rows on screen: "nickname(age)" to whether it is highlighted as today's. */
    private fun rows(list: RecyclerView): Map<String, Boolean> = (0 until list.childCount).map(list::getChildAt)
        .filter { it.id == R.id.item_timeline_layout }
        .associate { it.findViewById<TextView>(R.id.item_timeline_txt).text.toString() to it.isSelected }

    private fun openProfile(main: MainActivity, row: String) {
        // await returns the list only once it is shown.
        val list = await(main, R.id.timeline_recycler) as RecyclerView
        waitUntil { findText(list, row) != null }
        // Clicks the row that holds the matched text, not the text view itself.
        click(findText(list, row)!!.parent as View)
        // Waits for the detail screen. The prefix matches only a member named 지은.
        waitUntil { (await(main, R.id.timeline_info_nick) as TextView).text.startsWith("지은,") }
    }

    @Test
    fun waitingMemberIsLedToWriteTheProfile() {
        // An unapproved member is sent to the waiting screen.
        signIn(member("민수", approved = false))
        val main = start(MainActivity::class.java)
        val button = await(main, R.id.waiting_main_btn) as TextView
        assertEquals("프로필 작성", button.text.toString())
        // The first-visit info view stays hidden while approval is pending.
        assertFalse(main.findViewById<View>(R.id.waiting_info_view).isShown)
        click(button)
        await(main, R.id.profile_tab)
        // The profile tab sits under the settings bottom button.
        assertTrue(main.findViewById<View>(R.id.main_bottom_setting).isSelected)
    }

    @Test
    fun deniedMemberSeesTheReviewStatus() {
        val account = member("민수", approved = false)
        // Denied before signing in, so the app reads the denied state on its first load.
        AppServer.deny(account.id)
        signIn(account)
        val main = start(MainActivity::class.java)
        assertEquals("심사 중입니다. (1~2일 정도 소요됩니다.)", (await(main, R.id.waiting_main_btn) as TextView).text.toString())
    }

    @Test
    fun approvedMemberFirstSeesTheInfoThenTheTimeline() {
        member("지은", 1)
        val man = member("민수")
        signIn(man)
        val main = start(MainActivity::class.java)
        // An approved member's first visit shows the info button instead of the main one.
        val go = await(main, R.id.waiting_info_btn)
        assertFalse(main.findViewById<View>(R.id.waiting_main_btn).isShown)
        click(go)
        val list = await(main, R.id.timeline_recycler) as RecyclerView
        // The one other member is today's introduction, so her row is highlighted.
        waitUntil { rows(list) == mapOf("지은(${AGE}세)" to true) }
        // Later visits open on the timeline.
        assertTrue(app.sharedPreferences().getBoolean("${man.id}", false))
    }

    @Test
    fun timelineShowsTodayThenOlderMembersWhileScrolling() {
        (1..11).forEach { member("자매$it", 1) }
        val main = mainOnTimeline(member("민수"))
        val list = await(main, R.id.timeline_recycler) as RecyclerView
        // The list opens with the "오늘의 소개팅" header.
        waitUntil { texts(list).firstOrNull() == "오늘의 소개팅" }
        val seen = linkedMapOf<String, Boolean>()
        // The list only has children for visible rows, so the loop scrolls while collecting them.
        // The linked map drops repeats and keeps first-seen order, and the wait ends at 11 names
        // or after 10 seconds.
        waitUntil(10000) {
            seen += rows(list)
            list.scrollBy(0, 100)
            seen.size == 11
        }
        // The last approved come first; today's four are highlighted, older ones come in pages.
        assertEquals((11 downTo 1).map { "자매$it(${AGE}세)" to (it >= 8) }, seen.toList())

        // Past the next introduction time, the list loads anew and its older pages start again.
        app.sharedPreferences().edit().putLong("lunch", 0).commit()
        // Leaving the home tab and coming back reloads the timeline.
        main.click(R.id.main_bottom_setting)
        main.click(R.id.main_bottom_home)
        val again = linkedMapOf<String, Boolean>()
        waitUntil(10000) {
            again += rows(list)
            list.scrollBy(0, 100)
            again.size == 11
        }
        // The reload gives the same order and highlights, paged from the start again.
        assertEquals(seen.toList(), again.toList())
        assertEquals(
            "민수 님께서 설정하신 서울 지역에서\n가장 가까운 곳에서 접속중인 이성을 찾아서 매칭 해드렸습니다. ",
            main.findViewById<TextView>(R.id.timeline_area_txt).text.toString()
        )
        // Advances the main looper a second so the timer text is refreshed.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val timer = Regex("다음 소개팅 (\\d\\d)시 (\\d\\d)분 이 후 부터 소개 해 드립니다.")
            .matchEntire(main.findViewById<TextView>(R.id.timeline_time_txt).text)!!
        // The expected next introduction is 12:01, today before noon and tomorrow from 12:00 on.
        // At 11:30 that is 31 minutes away; at 13:00 it is tomorrow's 12:01, 1381 minutes away.
        val next = Calendar.getInstance().apply {
            if (get(Calendar.HOUR_OF_DAY) >= 12) add(Calendar.DAY_OF_MONTH, 1)
            set(Calendar.HOUR_OF_DAY, 12)
            set(Calendar.MINUTE, 1)
            set(Calendar.SECOND, 0)
        }
        val minutesLeft = (next.timeInMillis - System.currentTimeMillis()) / 60000
        // The shown hours and minutes become total minutes, for example "01시 05분" is 65.
        val shown = timer.groupValues[1].toInt() * 60 + timer.groupValues[2].toInt()
        // One minute of slack covers the truncation and the time that passes between the two
        // readings.
        assertTrue("$shown vs $minutesLeft", Math.abs(shown - minutesLeft) <= 1)
    }

    @Test
    fun profileDetailAddsFriendPraysGivesHeartsAndReports() {
        val woman = member("지은", 1).also(::giveProfile)
        // Only the man gets talk talents, which the friend request uses.
        val man = member("민수").also(::giveTalk)
        val main = mainOnTimeline(man)
        openProfile(main, "지은(${AGE}세)")
        assertEquals(
            listOf("지은,${AGE}세", "사랑의교회", "차분한,A형", "165cm", "비흡연,가끔 마심"),
            listOf(R.id.timeline_info_nick, R.id.timeline_info_church_txt, R.id.timeline_info_bloodtype_txt, R.id.timeline_info_tail_txt,
                R.id.timeline_info_smoking_txt).map { main.findViewById<TextView>(it).text.toString() }
        )

        main.click(R.id.timeline_info_talk)
        confirm(main, "지은님을 친구 추가하셨습니다. 상대방이 친구 요청에 수락하시면 대화를 나누실 수 있습니다.")
        // The request appears on her side as her only chat, sent by 민수.
        val invite = json(AppServer.call("GET", "/user/chats", woman.token)).asJsonArray.single().asJsonObject
        assertEquals("민수", invite["sender"].asJsonObject["nickname"].asString)

        main.click(R.id.timeline_info_prayer)
        confirm(main, "지은님을 위해 기도해 주셔서 감사합니다. 좋은 인연 만나시길 바랍니다. ^^")
        val notes = json(AppServer.call("GET", "/notifications", woman.token)).asJsonArray
        // Praying leaves her a "follow" notice.
        assertTrue(notes.any { it.asJsonObject["data"].asJsonObject["type"].asString == "follow" })

        main.click(R.id.timeline_info_heart_3)
        confirm(main, "지은님에게 하트를 주었어요. 좋은 관계로 이어졌으면 좋겠습니다.")
        val hearts = listOf(R.id.timeline_info_heart_1, R.id.timeline_info_heart_2, R.id.timeline_info_heart_3,
            R.id.timeline_info_heart_4, R.id.timeline_info_heart_5).map { main.findViewById<View>(it).isSelected }
        // Heart 3 selects hearts 1 to 3 on screen.
        assertEquals(listOf(true, true, true, false, false), hearts)
        // The server stores the same score of 3.
        assertEquals(3, json(AppServer.call("GET", "/users/${woman.id}", man.token)).asJsonObject["votedScore"].asInt)
        // Hearts go only once.
        main.click(R.id.timeline_info_heart_5)
        confirm(main, "지은님에게 이미 하트를 주셨습니다. 하트 전달은 한 번만 가능합니다.")

        main.click(R.id.timeline_report_btn)
        val reasons = main.waitForDialog<SelectDialog>()
        // The reason list fills in after the dialog opens, so the test waits for the entry.
        waitUntil { findText(reasons.requireView(), "허위 프로필") != null }
        click(findText(reasons.requireView(), "허위 프로필")!!)
        confirm(main, "정상적으로 신고가 접수되었습니다.")
        // A reported member is no longer introduced.
        assertEquals(0, json(AppServer.call("GET", "/user/lounge/today", man.token)).asJsonArray.size())

        // Back goes from the profile to the timeline.
        main.onBackPressed()
        await(main, R.id.timeline_recycler)
        assertFalse(main.findViewById<View>(R.id.timeline_info_nick).isShown)
    }

    @Test
    fun withoutTalkTalentTheProfileLeadsToTheStore() {
        val woman = member("지은", 1).also(::giveProfile)
        val main = mainOnTimeline(member("민수"))
        openProfile(main, "지은(${AGE}세)")
        // The dialog text names the cost: 20 talk talents.
        val need = "지은 형제님에게 친구를 추가하시려면 20개의 대화 달랜트가 필요합니다. 스토어에서 대화 달랜트를 구입 해 주세요."
        main.click(R.id.timeline_info_talk)
        confirm(main, need)
        // Afterwards StoreFragment is the only shown fragment.
        waitUntil { main.shown().map { it.javaClass } == listOf(StoreFragment::class.java) }
        assertTrue(main.findViewById<View>(R.id.main_bottom_store).isSelected)
        // No request reached her.
        assertEquals(0, json(AppServer.call("GET", "/user/chats", woman.token)).asJsonArray.size())

        // Inside TimeLineInfoActivity the store type goes back to the screen that opened it.
        val info = start(TimeLineInfoActivity::class.java, Intent(app, TimeLineInfoActivity::class.java).putExtra("id", woman.id.toLong()))
        waitUntil { (await(info, R.id.timeline_info_nick) as TextView).text.startsWith("지은,") }
        info.click(R.id.timeline_info_talk)
        confirm(info, need)
        // The activity finishes with RESULT_OK and the store type TALK, leaving the store to its
        // caller.
        assertTrue(info.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(info).resultCode)
        assertEquals(StoreContract.View.Type.TALK, shadowOf(info).resultIntent.getSerializableExtra("storeType"))
    }
}
