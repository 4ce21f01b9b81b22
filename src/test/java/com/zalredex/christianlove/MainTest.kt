/*
 * Drives MainActivity against the fake AppServer: switching the five tabs and uploading the push
 * token, a refused token upload that must not raise errors, the store refused to a denied member,
 * a stored push shown on resume, and the exit dialog on Back. Each test creates accounts with
 * member, signs in and starts the activity, then polls with waitUntil, because server results
 * arrive after the screen is up. shown() lists the visible screens with dialog fragments filtered
 * out, so a tab check sees only the screen fragment.
 */
package com.zalredex.christianlove

import android.os.Looper
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import com.google.gson.Gson
import com.zalredex.christianlove.screen.chatlist.ChatListFragment
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.ImageMessageDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.home.HomeFragment
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.news.NewsFragment
import com.zalredex.christianlove.screen.seeting.SettingFragment
import com.zalredex.christianlove.screen.store.StoreFragment
import com.zalredex.christianlove.utils.sharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import io.reactivex.plugins.RxJavaPlugins
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import server.AppServer
import server.State

/** The screen fragments of the main activity that are shown now (dialogs left out). */
fun MainActivity.shown(): List<Fragment> =
    supportFragmentManager.fragments.filter { it.isVisible && it !is DialogFragment }

/** Job 6: the main screen's five tabs, the push token, a stored push and Back. */
class MainTest : AppTest() {

    /** What the server keeps as the member's push token (no Api call reads it back). */
    private fun fcmOf(id: Int): String? {
        // Reflection opens AppServer's private state on every call, so the value read is whatever
        // the server holds at that moment.
        val state = AppServer::class.java.getDeclaredField("state").apply { isAccessible = true }.get(AppServer) as State
        return state.member(id).fcm
    }

    @Test
    fun tabsShowTheirScreensAndThePushTokenIsSent() {
        // commit writes synchronously, so the token is in storage before MainActivity starts and
        // reads it.
        app.sharedPreferences().edit().putString("push_token", "push-token-1").commit()
        val account = member("민수")
        signIn(account)
        val main = start(MainActivity::class.java)
        waitUntil { main.shown().any { it is HomeFragment } }
        // The upload happens after start, so the test waits until the server holds the token.
        waitUntil { fcmOf(account.id) == "push-token-1" }
        // The list ends on home, so every tab is entered from another tab; the equality with
        // listOf(screen) also checks that only that one screen is visible.
        listOf(
            R.id.main_bottom_store to StoreFragment::class.java, R.id.main_bottom_message to NewsFragment::class.java,
            R.id.main_bottom_grid to ChatListFragment::class.java, R.id.main_bottom_setting to SettingFragment::class.java,
            R.id.main_bottom_home to HomeFragment::class.java
        ).forEach { (tab, screen) ->
            main.click(tab)
            waitUntil { main.shown().map { it.javaClass } == listOf(screen) }
            assertTrue(main.findViewById<View>(tab).isSelected)
        }
    }

    @Test
    fun refusedPushTokenIsOnlyLogged() {
        val account = member("민수")
        signIn(account)
        // Ending the session on the server makes the account's token be refused when the app
        // uploads the push token.
        AppServer.call("DELETE", "/session", account.token)
        val errors = mutableListOf<Throwable>()
        // Any error that the Rx chain drops reaches this handler, so an empty list shows the
        // refusal was handled inside the chain.
        RxJavaPlugins.setErrorHandler { errors += it }
        try {
            val main = start(MainActivity::class.java)
            // About a second of idling replaces waitUntil, since there is no event to wait for.
            repeat(100) { shadowOf(Looper.getMainLooper()).idle(); Thread.sleep(10) }
            assertTrue(main.shown().any { it is HomeFragment })
        } finally {
            // Resetting in finally keeps the handler from reaching later tests even when an
            // assertion fails.
            RxJavaPlugins.reset()
        }
        assertEquals(emptyList<Throwable>(), errors)
    }

    @Test
    fun storeIsRefusedToADeniedMember() {
        val account = member("민수", approved = false)
        // The member is both unapproved and explicitly denied on the server.
        AppServer.deny(account.id)
        signIn(account)
        val main = start(MainActivity::class.java)
        main.click(R.id.main_bottom_store)
        val dialog = main.waitForDialog<MessageDialog>()
        assertTrue(dialog.texts().contains("프로필 승인 후 스토어를 이용하실 수 있습니다."))
        // The store screen is never added, and the selection stays on home.
        assertFalse(main.storeFragment.isAdded)
        assertTrue(main.findViewById<View>(R.id.main_bottom_home).isSelected)
        assertFalse(main.findViewById<View>(R.id.main_bottom_store).isSelected)
    }

    @Test
    fun storedPushIsShownOnResume() {
        val woman = member("지은", 1)
        signIn(member("민수"))
        // Dotted keys such as "user.id" are stored as-is in one flat JSON object.
        val push = mapOf(
            "type" to "profileVisit", "title" to "프로필 방문", "message" to "지은님이 회원님의 프로필을 방문하였습니다.",
            "user.id" to "${woman.id}", "user.nickname" to "지은"
        )
        app.sharedPreferences().edit().putString("lastPushMessage", Gson().toJson(push)).commit()
        val main = start(MainActivity::class.java)
        val dialog = main.waitForDialog<ImageMessageDialog>()
        assertTrue(dialog.texts().contains("지은님이 회원님의 프로필을 방문하였습니다."))
        // Shown once: it is gone from storage.
        assertFalse(app.sharedPreferences().contains("lastPushMessage"))
    }

    @Test
    fun backGoesToTheVisibleScreen() {
        signIn(member("민수"))
        val main = start(MainActivity::class.java)
        main.click(R.id.main_bottom_setting)
        waitUntil { main.shown().any { it is SettingFragment } }
        // Back on the settings tab asks whether to quit rather than returning to home.
        main.onBackPressed()
        val dialog = main.waitForDialog<ActionDialog>()
        assertTrue(dialog.texts().contains("크리스천 소개팅 앱을 종료하시겠습니까?"))
        click(dialog.requireView().findViewById(R.id.dialog_action_done))
        // Confirming the dialog finishes the activity.
        assertTrue(main.isFinishing)
    }
}
