/*
 * Checks the news tab of MainActivity against notifications created on the fake AppServer: a
 * follow, shown as a prayer notice, answered questions, and the join approval that a new member
 * already has. Each test seeds the server, signs in, opens the tab with openNews and reads the
 * headline and rows through small view helpers, while notes reads the server's list directly to
 * confirm deletions. The list is padded with placeholder rows up to six, join notices are left
 * out, and a delete the server refuses leaves the row and shows the server's message.
 */
package com.zalredex.christianlove

import android.view.View
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.google.gson.JsonParser
import com.zalredex.christianlove.screen.dialog.ImageMessageDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.main.MainActivity
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import server.Account
import server.AppServer

/** Job 11: the news tab. */
class NewsTest : AppTest() {

    /**
     * Text of the placeholder rows that pad the list, also shown as the headline when there is no
     * news at all.
     */
    private val empty = "민수님, 아직 새로운 소식이 없습니다."

    /** A question of the member answered by the operator: a questionAnswer notification. */
    private fun answered(account: Account, title: String) {
        // second holds the response body; the new question's id is read from it.
        val body = AppServer.call("POST", "/questions", account.token, mapOf("title" to title, "body" to "내용")).second
        // Answering the question creates the questionAnswer notification for its author.
        AppServer.answerQuestion(JsonParser().parse(body).asJsonObject["id"].asInt, "답변", "답변 내용")
    }

    /**
     * Gives the type of each notification in the order the server lists them.
     */
    private fun notes(account: Account) =
        JsonParser().parse(AppServer.call("GET", "/notifications", account.token).second).asJsonArray.map {
            it.asJsonObject["data"].asJsonObject["type"].asString
        }

    private fun MainActivity.recycler() = findViewById<RecyclerView>(R.id.news_recycler)

    private fun MainActivity.headline() = findViewById<TextView>(R.id.news_main_txt).text.toString()

    /**
     * The row must be laid out; !! fails the test when no holder is bound at that position.
     */
    private fun MainActivity.row(i: Int) = recycler().findViewHolderForAdapterPosition(i)!!.itemView

    private fun MainActivity.message(i: Int) = row(i).findViewById<TextView>(R.id.item_news_message).text.toString()

    private fun openNews(main: MainActivity): MainActivity {
        main.click(R.id.main_bottom_message)
        // The recycler exists only once the news screen is created, so ?.let yields null until
        // then, and == true treats null as not ready.
        waitUntil { main.findViewById<View>(R.id.news_recycler)?.let { main.recycler().adapter!!.itemCount > 0 } == true }
        return main
    }

    @Test
    fun newsListsTapsAndDeletes() {
        val account = member("민수")
        val other = member("지은", gender = 1)
        answered(account, "문의")
        // Following the account gives it the notice shown as the prayer message.
        AppServer.call("POST", "/users/${account.id}/followers", other.token)
        signIn(account)
        val main = openNews(start(MainActivity::class.java))
        val prayed = "지은님이 회원님을 위해 기도해 주셨습니다."
        val answer = "문의하신 내용에 답변이 등록되었습니다."
        assertEquals(prayed, main.headline())
        // Two real notices plus four placeholder rows make six; the join approval is not listed.
        assertEquals(6, main.recycler().adapter!!.itemCount)
        // The follow, created after the answer, is listed first.
        assertEquals(listOf(prayed, answer, empty, empty), (0..3).map { main.message(it) })
        // A notice about a member opens the dialog hub.
        click(main.row(0))
        val dialog = main.waitForDialog<ImageMessageDialog>()
        assertEquals(prayed, dialog.texts()[0])
        // The dialog's button closes it.
        click(dialog.requireView().findViewById(R.id.dialog_image_message_btn))
        // Another notice is selected and shown above the list.
        click(main.row(1))
        assertEquals(answer, main.headline())
        assertTrue(main.row(1).findViewById<View>(R.id.item_news_layout).isSelected)
        // Deleting the selected notice clears the headline.
        click(main.row(1).findViewById(R.id.item_news_message_delete))
        waitUntil { main.headline() == "선택된 소식이 없습니다." }
        // The answer is gone from the server; the join approval remains there, even though it is
        // never shown.
        assertEquals(listOf("follow", "joinAcceptMan"), notes(account))
        assertEquals(6, main.recycler().adapter!!.itemCount)
        // The list is padded back to six rows after the delete.
        assertEquals(listOf(prayed, empty), (0..1).map { main.message(it) })
    }

    @Test
    fun newsPadsShortListsToSixAndHidesJoinNotices() {
        val account = member("민수")
        signIn(account)
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = openNews(controller.get())
        // Only the join approval is on the server, and it is not news.
        assertEquals(empty, main.headline())
        assertEquals(6, main.recycler().adapter!!.itemCount)
        assertEquals(empty, main.message(0))
        // Placeholder rows have no visible delete button.
        assertFalse(main.row(0).findViewById<View>(R.id.item_news_message_delete).isShown)
        // Seven notices take seven slots; the list is reloaded when the member comes back.
        (1..7).forEach { answered(account, "문의$it") }
        // Pausing and resuming reloads the list; seven notices exceed six, so no placeholder is
        // added.
        controller.pause().resume()
        waitUntil { main.recycler().adapter!!.itemCount == 7 }
    }

    @Test
    fun deleteRefusedByServerShowsItsMessage() {
        val account = member("민수")
        answered(account, "문의")
        signIn(account)
        val main = openNews(start(MainActivity::class.java))
        // Deleted meanwhile on another phone.
        val id = JsonParser().parse(AppServer.call("GET", "/notifications", account.token).second).asJsonArray[0].asJsonObject["id"].asInt
        AppServer.call("DELETE", "/notifications/$id", account.token)
        click(main.row(0).findViewById(R.id.item_news_message_delete))
        val dialog = main.waitForDialog<MessageDialog>()
        // The server's refusal message is shown in the dialog.
        assertEquals("알림을 찾을 수 없습니다.", dialog.texts()[0])
        // The refused delete keeps the row in the list.
        assertEquals("문의하신 내용에 답변이 등록되었습니다.", main.message(0))
    }
}
