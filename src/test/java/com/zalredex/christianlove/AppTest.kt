/*
 * Base for the app tests. Before each test it points the app's API at the URL AppServer.start
 * returns, resets the server, clears UserData, the billing test store and the screens' static
 * instance fields, and grants permissions. The helpers drive the UI on the test thread by idling
 * the main looper. waitUntil polls a condition between looper idles and short sleeps, so replies
 * produced on other threads are seen.
 */
package com.zalredex.christianlove

import android.Manifest
import android.app.Activity
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import androidx.fragment.app.FragmentManager
import com.android.billingclient.api.BillingTestStore
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.sharedPreferences
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import server.Account
import server.AppServer

/**
 * Runs the app under Robolectric against the replacement server, with the permissions a user
 * grants. Each test starts from an empty server, no session and no screen singletons.
 */
@RunWith(RobolectricTestRunner::class)
abstract class AppTest {

    val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun startApp() {
        // Set in each test before any activity is started.
        System.setProperty("christianlove.api.url", AppServer.start())
        AppServer.reset()
        UserData.currentActivity = null
        UserData.mainActivity = null
        UserData.member = null
        UserData.isCharm = false
        BillingTestStore.products.clear()
        BillingTestStore.nextPurchase = null
        // The screens keep one instance each in their companions; a new process starts without them.
        SINGLETONS.forEach { name ->
            Class.forName("com.zalredex.christianlove.screen.$name").getDeclaredField("instance").apply {
                isAccessible = true
                set(null, null)
            }
        }
        shadowOf(app).grantPermissions(
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.CAMERA, Manifest.permission.READ_CONTACTS,
            Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE
        )
    }

    /** Lets the main looper and the app's background calls run until condition holds. */
    fun waitUntil(timeoutMs: Long = 5000, condition: () -> Boolean) {
        // The condition is checked before the deadline, so one that holds at the last poll still
        // passes. With the 5000 ms default and 10 ms sleeps this is at most about 500 polls.
        val deadline = System.currentTimeMillis() + timeoutMs
        while (true) {
            shadowOf(Looper.getMainLooper()).idle()
            if (condition()) return
            assertTrue("timed out waiting", System.currentTimeMillis() < deadline)
            Thread.sleep(10)
        }
    }

    /**
     * setup runs the activity through create, start and resume. With no intent given, it uses one
     * aimed at the type itself.
     */
    fun <T : Activity> start(type: Class<T>, intent: Intent? = null): T =
        Robolectric.buildActivity(type, intent ?: Intent(app, type)).setup().get()

    /** A member made through the server's own sign-up; gender 0 is a man. */
    fun member(nickname: String, gender: Int = 0, approved: Boolean = true): Account =
        AppServer.register(
            mapOf(
                "email" to "$nickname@test.kr", "password" to "secret1", "name" to nickname,
                "nickname" to nickname, "birth" to "Fri May 05 00:00:00 UTC 1995", "location" to "1", "gender" to "$gender",
                "phone" to "010%08d".format(nickname.hashCode().mod(100000000))
            )
        ).also { if (approved) AppServer.approve(it.id) }

    /** Saves the session as sign-in does and loads the member as the splash screen does. */
    fun signIn(account: Account) {
        // commit writes synchronously, so the token is saved before getMyProfile runs.
        app.sharedPreferences().edit().putString("Authorization", account.token).commit()
        // blockingGet waits on the test thread for the profile.
        UserData.member = christianloveApi.getMyProfile().blockingGet()
    }

    fun click(view: View) {
        // Fails on hidden views, so a test cannot click what a user could not reach.
        assertTrue("not shown: $view", view.isShown)
        view.performClick()
        // Idling runs the work the click posted before the test goes on.
        shadowOf(Looper.getMainLooper()).idle()
    }

    fun Activity.click(id: Int) = click(findViewById<View>(id))

    /** Every dialog fragment shown now, in the activity and in its fragments. */
    fun FragmentActivity.dialogs(): List<DialogFragment> = supportFragmentManager.dialogs()

    /**
     * Recurses into every child fragment manager and keeps only dialog fragments whose dialog is
     * showing. Each parent comes before its children.
     */
    private fun FragmentManager.dialogs(): List<DialogFragment> = fragments.flatMap { fragment: Fragment ->
        val own = if (fragment is DialogFragment && fragment.dialog?.isShowing == true) listOf(fragment) else emptyList()
        own + fragment.childFragmentManager.dialogs()
    }

    inline fun <reified T : DialogFragment> FragmentActivity.waitForDialog(): T {
        waitUntil { dialogs().any { it is T } }
        // When several match, the one found last in that traversal order is returned.
        return dialogs().last { it is T } as T
    }

    /** The texts a person sees in a view tree. */
    fun texts(view: View): List<String> = when {
        // A view not visible contributes nothing, nor do its children. For example, a gone
        // button's label is left out.
        view.visibility != View.VISIBLE -> emptyList()
        view is TextView -> listOf(view.text.toString())
        view is ViewGroup -> (0 until view.childCount).flatMap { texts(view.getChildAt(it)) }
        else -> emptyList()
    }

    fun DialogFragment.texts(): List<String> = texts(requireView())

    companion object {
        // Names are relative to com.zalredex.christianlove.screen, and each class must declare a
        // static instance field.
        val SINGLETONS = listOf(
            "main.MainActivity", "home.HomeFragment", "home.detail.TimeLineDetailFragment", "home.timeline.TimeLineFragment",
            "home.waiting.WaitingFragment", "store.StoreFragment", "news.NewsFragment", "chatlist.ChatListFragment",
            "seeting.SettingFragment", "seeting.main.SettingMainFragment", "seeting.friend.FriendPreventionFragment", "seeting.notify.NotifyFragment",
            "seeting.profile.ProfileRegisterFragment", "seeting.question.QuestionFragment",
            "seeting.question.edit.QuestionEditFragment", "seeting.question.often.QuestionOftenFragment",
            "seeting.question.list.QuestionListFragment", "seeting.question.read.QuestionReadFragment",
            "seeting.question.term.TermFragment"
        )
    }
}
