/*
 * Shared helpers for the settings screens, plus the tests of the settings menu and its pages.
 * SettingsPageTest signs a member in, starts MainActivity on its settings tab and finds pages by
 * type. It searches the visible child fragments of SettingFragment, or of a page passed as host.
 * openRow clicks a menu row and returns the page that row opens. The tests cover the push toggle,
 * notices, questions, friend prevention and terms. They check views, the server state read through
 * AppServer, and the app's local database. Contacts answers the app's contacts queries from an
 * in-memory SQLite database.
 */
package com.zalredex.christianlove

import android.Manifest
import android.content.ContentProvider
import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Looper
import android.provider.ContactsContract
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.AppCompatCheckBox
import androidx.appcompat.widget.AppCompatEditText
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import com.zalredex.christianlove.db.DbHelper
import com.zalredex.christianlove.screen.dialog.ProgressDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.seeting.SettingFragment
import com.zalredex.christianlove.screen.seeting.friend.FriendPreventionFragment
import com.zalredex.christianlove.screen.seeting.main.SettingMainFragment
import com.zalredex.christianlove.screen.seeting.notify.NotifyFragment
import com.zalredex.christianlove.screen.seeting.question.QuestionFragment
import com.zalredex.christianlove.screen.seeting.question.edit.QuestionEditFragment
import com.zalredex.christianlove.screen.seeting.question.list.QuestionListFragment
import com.zalredex.christianlove.screen.seeting.question.often.QuestionOftenFragment
import com.zalredex.christianlove.screen.seeting.question.read.QuestionReadFragment
import com.zalredex.christianlove.screen.seeting.question.term.TermFragment
import java.text.SimpleDateFormat
import java.time.Duration
import java.util.Date
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import server.Account
import server.AppServer

/** Settings pages as a member reaches them: the setting tab of MainActivity, then a menu row. */
abstract class SettingsPageTest : AppTest() {

    /**
     * Signs in first, then starts MainActivity and switches to the settings tab. It returns only
     * once the settings menu page is visible, so callers can click its rows at once.
     */
    fun openSettings(account: Account): MainActivity {
        signIn(account)
        val main = start(MainActivity::class.java)
        main.click(R.id.main_bottom_setting)
        waitUntil { main.page<SettingMainFragment>() != null }
        return main
    }

    /**
     * single() fails if the setting tab fragment is absent or present twice. openSettings makes
     * sure it is showing before tests call this.
     */
    fun MainActivity.settings() = supportFragmentManager.fragments.filterIsInstance<SettingFragment>().single()

    /** The visible page of type T inside [host] (the setting tab when null). */
    inline fun <reified T : Fragment> MainActivity.page(host: Fragment? = null): T? =
        (host ?: settings()).childFragmentManager.fragments.firstOrNull { it is T && it.isVisible } as T?

    inline fun <reified T : Fragment> MainActivity.openRow(row: Int): T {
        // Clicks the row on the visible menu page, so the menu must be showing when openRow is
        // called. It then waits for a visible page of type T in the setting tab.
        click(page<SettingMainFragment>()!!.requireView().findViewById<View>(row))
        waitUntil { page<T>() != null }
        return page<T>()!!
    }

    fun Fragment.view(id: Int): View = requireView().findViewById(id)

    fun Fragment.text(id: Int) = (view(id) as TextView).text.toString()

    /**
     * Works only for positions with a bound view holder; the !! throws for rows not laid out. That
     * is why the tests wait on childCount before reading rows.
     */
    fun RecyclerView.row(position: Int): View = findViewHolderForAdapterPosition(position)!!.itemView

    fun TabLayout.tab(index: Int): View = getTabAt(index)!!.view

    /** Lets animations and layout run for [ms] of the app's clock. */
    fun settle(ms: Long = 1000) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    /** The member as the server keeps it. */
    fun serverMember(account: Account): JsonObject =
        JsonParser().parse(AppServer.call("GET", "/user", account.token).second).asJsonObject

    /** Waits for the message dialog, checks its text and presses its button. */
    fun MainActivity.confirmMessage(text: String) {
        // Checks the newest message dialog and presses its button, so a later confirmMessage in
        // the same test awaits the next message.
        val dialog = waitForDialog<MessageDialog>()
        assertEquals(text, dialog.message)
        click(dialog.requireView().findViewById<View>(R.id.dialog_message_btn))
    }
}

/** Jobs 16, 17, 18, 22 and 23: the settings menu and its pages. */
class SettingsTest : SettingsPageTest() {

    /**
     * The toggle starts checked. Each click flips both the checkbox and the server's updatePush
     * flag and confirms the change with a message. The second click comes after the same pause
     * messageAfter takes.
     */
    @Test
    fun pushToggleIsSavedAndVersionShown() {
        val account = member("민수")
        val main = openSettings(account)
        val menu = main.page<SettingMainFragment>()!!
        // The info row text is compared verbatim, including the version.
        assertEquals("오픈소스 라이센스, 버전정보 ver 1.0", menu.text(R.id.setting_main_info))
        val check = menu.view(R.id.setting_main_alarm_check) as AppCompatCheckBox
        assertTrue(check.isChecked)

        click(menu.view(R.id.setting_main_alarm))
        main.confirmMessage(app.getString(R.string.push_disabled))
        assertFalse(check.isChecked)
        assertFalse(serverMember(account)["updatePush"].asBoolean)

        Thread.sleep(750)
        click(menu.view(R.id.setting_main_alarm))
        main.confirmMessage(app.getString(R.string.push_enabled))
        assertTrue(check.isChecked)
        assertTrue(serverMember(account)["updatePush"].asBoolean)
    }

    @Test
    fun pushToggleRefusedShowsServerMessage() {
        val account = member("민수")
        val main = openSettings(account)
        // Ending the session on the server makes the toggle request fail. The app shows the
        // server's message and leaves the checkbox checked.
        AppServer.call("DELETE", "/session", account.token)
        val menu = main.page<SettingMainFragment>()!!
        click(menu.view(R.id.setting_main_alarm))
        main.confirmMessage("로그인이 필요합니다.")
        assertTrue((menu.view(R.id.setting_main_alarm_check) as AppCompatCheckBox).isChecked)
    }

    @Test
    fun noticesListNewestFirstAndOpenOnTap() {
        AppServer.addNotice("notice", "점검 안내", "<b>서버 점검</b>이 있습니다.")
        AppServer.addNotice("notice", "기도 기능", "기도 기능이 추가되었습니다.")
        // The qna entry is not listed here, which is why the list is expected to hold two rows. It
        // shows up in the FAQ test instead.
        AppServer.addNotice("qna", "자주묻는 질문", "공지가 아닙니다.")
        val main = openSettings(member("민수"))
        val notify = main.openRow<NotifyFragment>(R.id.setting_main_notify)
        val list = notify.view(R.id.notify_recycler) as RecyclerView
        // Waits for both the adapter count and the laid-out rows, because row() needs bound view
        // holders.
        waitUntil { list.adapter!!.itemCount == 2 && list.childCount == 2 }
        // The notice added later comes first, so the list runs newest first.
        assertEquals(listOf("기도 기능", "점검 안내"), (0..1).map { list.row(it).findViewById<TextView>(R.id.item_notice_title).text.toString() })
        val today = SimpleDateFormat("yyyy/MM/dd").format(Date())
        // The date is shown as yyyy/MM/dd; the notice was added today.
        assertEquals(today, list.row(1).findViewById<TextView>(R.id.item_notice_date).text.toString())
        assertFalse(list.row(1).findViewById<View>(R.id.item_notice_txt).isShown)

        click(list.row(1))
        settle()
        // The row view is looked up again after the click because the adapter may rebind it. The
        // body shows the notice HTML as plain text, without the bold tags.
        val body = list.row(1).findViewById<TextView>(R.id.item_notice_txt)
        assertTrue(body.isShown)
        assertEquals("서버 점검이 있습니다.", body.text.toString())

        // A second tap closes it again.
        Thread.sleep(750)
        click(list.row(1))
        settle()
        assertFalse(list.row(1).findViewById<View>(R.id.item_notice_txt).isShown)

        // The top button goes back to the menu.
        click(main.settings().view(R.id.setting_top_btn))
        waitUntil { main.page<SettingMainFragment>() != null }
    }

    @Test
    fun faqThenAskAndReadTheAnswer() {
        AppServer.addNotice("qna", "환불이 되나요?", "스토어 결제는 환불되지 않습니다.")
        val account = member("민수")
        val main = openSettings(account)
        val question = main.openRow<QuestionFragment>(R.id.setting_main_questions)
        // The question page opens on its FAQ child page, which lists the qna entry added above.
        waitUntil { main.page<QuestionOftenFragment>(question) != null }
        val faq = main.page<QuestionOftenFragment>(question)!!.view(R.id.question_list_recycler) as RecyclerView
        waitUntil { faq.childCount == 1 }
        assertEquals("환불이 되나요?", faq.row(0).findViewById<TextView>(R.id.item_notice_title).text.toString())

        // My questions: none yet, then one written.
        click((question.view(R.id.question_tab) as TabLayout).tab(1))
        waitUntil { main.page<QuestionListFragment>(question) != null }
        // The same action button changes its label with the child page: 글쓰기 on the list and 확인 in
        // the editor.
        val action = question.view(R.id.question_action_btn) as TextView
        assertEquals("글쓰기", action.text.toString())
        click(action)
        waitUntil { main.page<QuestionEditFragment>(question) != null }
        val edit = main.page<QuestionEditFragment>(question)!!
        assertEquals("확인", action.text.toString())
        (edit.view(R.id.question_title_edit) as AppCompatEditText).setText("결제 문의")
        (edit.view(R.id.question_content_edit) as AppCompatEditText).setText("달란트가 들어오지 않았어요.")
        Thread.sleep(750)
        click(action)
        waitUntil { main.page<QuestionListFragment>(question) != null }
        val list = main.page<QuestionListFragment>(question)!!.view(R.id.question_list_recycler) as RecyclerView
        waitUntil { list.childCount == 1 }
        assertEquals("결제 문의", list.row(0).findViewById<TextView>(R.id.item_question_title).text.toString())
        // The server's list of the member's questions gives the stored body and the id that
        // answerQuestion needs.
        val asked = JsonParser().parse(AppServer.call("GET", "/user/questions", account.token).second).asJsonArray
        assertEquals("달란트가 들어오지 않았어요.", asked[0].asJsonObject["body"].asString)

        // Not answered yet.
        click(list.row(0))
        // An unanswered question opens no read page, only this message.
        main.confirmMessage("답변 대기 중 입니다.")

        AppServer.answerQuestion(asked[0].asJsonObject["id"].asInt, "확인되었습니다", "달란트를 다시 넣어 드렸습니다.")
        Thread.sleep(750)
        // Once answered, the same row opens the read page, which shows the answer's title and
        // body.
        click(list.row(0))
        waitUntil { main.page<QuestionReadFragment>(question) != null }
        val read = main.page<QuestionReadFragment>(question)!!
        assertEquals("확인되었습니다", read.text(R.id.question_title_txt))
        assertEquals("달란트를 다시 넣어 드렸습니다.", read.text(R.id.question_content_txt))
    }

    /**
     * Confirming an empty editor reports the title first and the body second. Nothing is posted,
     * so the server returns an empty JSON array.
     */
    @Test
    fun questionNeedsTitleAndBody() {
        val account = member("민수")
        val main = openSettings(account)
        val question = main.openRow<QuestionFragment>(R.id.setting_main_questions)
        click((question.view(R.id.question_tab) as TabLayout).tab(1))
        val action = question.view(R.id.question_action_btn)
        click(action)
        waitUntil { main.page<QuestionEditFragment>(question) != null }
        Thread.sleep(750)
        click(action)
        main.confirmMessage("제목을 입력해주세요.")
        (main.page<QuestionEditFragment>(question)!!.view(R.id.question_title_edit) as AppCompatEditText).setText("결제 문의")
        Thread.sleep(750)
        click(action)
        main.confirmMessage("내용을 입력해주세요.")
        assertEquals("[]", AppServer.call("GET", "/user/questions", account.token).second)
    }

    @Test
    fun friendPreventionStoresChosenPhones() {
        // Registers Contacts under the real contacts authority, so the app's contact queries read
        // the rows added here.
        val contacts = Robolectric.setupContentProvider(Contacts::class.java, ContactsContract.AUTHORITY) as Contacts
        contacts.add("이영희", "010-3333-4444")
        contacts.add("김철수", "010-1111-2222")
        contacts.add("박전화없음", null)
        val main = openSettings(member("민수"))
        var friend = main.openRow<FriendPreventionFragment>(R.id.setting_main_friend)
        var list = friend.view(R.id.friend_recycler) as RecyclerView
        // Only two rows appear because the contact without a number is left out. The rows are
        // ordered by name, so 김철수 comes first although it was added later.
        waitUntil { list.childCount == 2 }
        fun names() = (0..1).map { list.row(it).findViewById<TextView>(R.id.item_friend_name).text.toString() }
        // The check state is read from the view's selected flag, not from a checkbox.
        fun checked() = (0..1).map { list.row(it).findViewById<View>(R.id.item_friend_check).isSelected }
        assertEquals(listOf("김철수", "이영희"), names())
        assertEquals("010-3333-4444", list.row(1).findViewById<TextView>(R.id.item_friend_phone).text.toString())

        click(list.row(1))
        settle()
        assertEquals(listOf(false, true), checked())
        // The save button on this page uses the question action button id.
        click(friend.view(R.id.question_action_btn))
        main.confirmMessage("선택하신 휴대폰 번호는 라운지에 나오지 않게 지인방지 설정되었습니다.")
        waitUntil { main.page<SettingMainFragment>() != null }
        // The choice is kept locally: one row in the ChristianLove table holding the chosen
        // number.
        DbHelper(app).readableDatabase.query("ChristianLove", arrayOf("phone"), null, null, null, null, null).use {
            assertEquals(1, it.count)
            it.moveToFirst()
            assertEquals("010-3333-4444", it.getString(0))
        }

        // Coming back shows the stored choice.
        Thread.sleep(750)
        // Reopening the page reads the stored number back and marks the matching row selected.
        friend = main.openRow(R.id.setting_main_friend)
        list = friend.view(R.id.friend_recycler) as RecyclerView
        settle()
        waitUntil { list.childCount == 2 }
        assertEquals(listOf(false, true), checked())
    }

    /**
     * With READ_CONTACTS denied, the page shows a toast and leaves the list empty.
     */
    @Test
    fun friendPreventionWithoutContactsPermission() {
        shadowOf(app).denyPermissions(Manifest.permission.READ_CONTACTS)
        val main = openSettings(member("민수"))
        val friend = main.openRow<FriendPreventionFragment>(R.id.setting_main_friend)
        assertEquals("주소록 권한이 필요합니다.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, (friend.view(R.id.friend_recycler) as RecyclerView).adapter!!.itemCount)
        // The screen is not left behind a progress dialog.
        settle()
        assertTrue(main.dialogs().none { it is ProgressDialog })
    }

    @Test
    fun termsShowServiceAndPrivacyTabs() {
        AppServer.setTos("<p>제1조 목적</p>")
        AppServer.setPrivacy("<p>수집하는 개인정보</p>")
        val main = openSettings(member("민수"))
        val term = main.openRow<TermFragment>(R.id.setting_main_terms)
        val pager = term.view(R.id.term_viewpager) as ViewPager
        waitUntil { pager.adapter != null && pager.childCount == 2 }
        // The pager holds both documents at once, with their HTML rendered as text. Trimming drops
        // whitespace around the rendered paragraph.
        assertEquals(listOf("제1조 목적", "수집하는 개인정보"), texts(pager).map { it.trim() })
        assertEquals(0, pager.currentItem)
        click((term.view(R.id.term_tab) as TabLayout).tab(1))
        // Tab 1 switches the pager to the privacy page.
        assertEquals(1, pager.currentItem)
    }

    /** The phone's contacts as ContactsContract exposes them: contacts by name, numbers by contact_id. */
    class Contacts : ContentProvider() {
        /**
         * SQLiteDatabase.create(null) opens an in-memory database, so the contacts exist only as
         * long as this provider instance does.
         */
        private val db = SQLiteDatabase.create(null)

        override fun onCreate(): Boolean {
            // The columns carry ContactsContract names; data1 is the column Phone.NUMBER refers
            // to. This lets the app's projections and selections on them run as written.
            db.execSQL("CREATE TABLE contacts (_id INTEGER PRIMARY KEY, display_name TEXT)")
            db.execSQL("CREATE TABLE phones (_id INTEGER PRIMARY KEY, contact_id INTEGER, data1 TEXT)")
            return true
        }

        fun add(name: String, phone: String?) {
            // The phone row is linked through the generated contact id. A null phone inserts the
            // contact alone, leaving it with no number.
            val id = db.insert("contacts", null, ContentValues().apply { put("display_name", name) })
            if (phone != null) db.insert("phones", null, ContentValues().apply { put("contact_id", id); put("data1", phone) })
        }

        /**
         * Only the phone content Uri is answered from phones; every other Uri, including name
         * lookups, reads contacts.
         */
        private fun table(uri: Uri) = if (uri == ContactsContract.CommonDataKinds.Phone.CONTENT_URI) "phones" else "contacts"

        /**
         * Passes projection, selection, arguments and sort straight to SQLite, without grouping.
         */
        override fun query(uri: Uri, projection: Array<String>?, selection: String?, args: Array<String>?, sort: String?) =
            db.query(table(uri), projection, selection, args, null, null, sort)

        /**
         * The provider serves reads only: type lookups give null, inserts give null, and updates
         * and deletes report zero rows.
         */
        override fun getType(uri: Uri): String? = null
        override fun insert(uri: Uri, values: ContentValues?): Uri? = null
        override fun delete(uri: Uri, selection: String?, args: Array<String>?) = 0
        override fun update(uri: Uri, values: ContentValues?, selection: String?, args: Array<String>?) = 0
    }
}
