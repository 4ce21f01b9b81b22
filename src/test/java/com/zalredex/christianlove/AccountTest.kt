/*
 * Drives the account screens end to end against AppServer. Each test registers an approved member,
 * clicks through the real dialogs, and then checks both the message shown and the server's state,
 * such as a new password logging in or a deleted account failing with 404. The settings tests must
 * call settings() first, because it sets opened, whose lifecycle the logout test drives by hand.
 */
package com.zalredex.christianlove

import android.os.Looper
import android.view.View
import android.widget.EditText
import androidx.fragment.app.DialogFragment
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.FindDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.dialog.pwchange.PasswordChangeDialog
import com.zalredex.christianlove.screen.dialog.secession.SecessionDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.seeting.SettingFragment
import com.zalredex.christianlove.screen.signin.SigninActivity
import com.zalredex.christianlove.utils.sharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.android.controller.ActivityController
import org.robolectric.Shadows.shadowOf
import server.ApiError
import server.AppServer

/** Jobs 3, 21, 24 and 25: finding the account, changing the password, logout and deletion. */
class AccountTest : AppTest() {

    /**
     * Used both to register the account and to read back what AppServer.sms sent to it.
     */
    private val number = "01077776666"
    private val email = "joy@test.kr"

    /**
     * Like member in AppTest, but with a fixed email and phone that the find tests type in.
     */
    private fun account() = AppServer.register(
        mapOf(
            "email" to email, "password" to "secret1", "name" to "기쁨", "nickname" to "기쁨",
            "birth" to "Fri May 05 00:00:00 UTC 1995", "location" to "1", "gender" to "0", "phone" to number
        )
    ).also { AppServer.approve(it.id) }

    /**
     * Kept so the logout test can pause, stop and destroy the main screen itself.
     */
    private lateinit var opened: ActivityController<MainActivity>

    /** Signed in, the main screen, the setting tab: the settings menu as a member reaches it. */
    private fun settings(): MainActivity {
        signIn(account())
        opened = Robolectric.buildActivity(MainActivity::class.java).setup()
        val main = opened.get()
        main.click(R.id.main_bottom_setting)
        // The password row being shown means the setting tab has loaded its menu.
        waitUntil { main.findViewById<View>(R.id.setting_main_pw)?.isShown == true }
        return main
    }

    private fun DialogFragment.type(id: Int, text: String) = requireView().findViewById<EditText>(id).setText(text)

    private fun DialogFragment.view(id: Int): View = requireView().findViewById(id)

    /**
     * The saved session. The logout and deletion tests wait for it to change once the session
     * ends.
     */
    private val token get() = app.sharedPreferences().getString("Authorization", null)

    /** The find button, the chooser's [item], then the form with [email] when it asks for one. */
    private fun SigninActivity.find(item: String, email: String?): MessageDialog {
        Thread.sleep(750)
        click(R.id.signin_find_btn)
        val chooser = waitForDialog<SelectDialog>()
        assertTrue(chooser.texts().contains(getString(R.string.str_find)))
        click(find(chooser, item))
        val form = waitForDialog<FindDialog>()
        // The email field must appear only for the password search, whose callers pass an email.
        // The ID search passes null and expects it hidden.
        assertEquals(email != null, form.view(R.id.dialog_find_email_group).isShown)
        form.type(R.id.dialog_find_phone, number)
        email?.let { form.type(R.id.dialog_find_email, it) }
        // The result is the message dialog that follows the done click.
        return messageAfter(this, form.view(R.id.dialog_find_done))
    }

    @Test
    fun findAccountSendsEmailThenPassword() {
        account()
        val signin = start(SigninActivity::class.java)
        assertEquals("입력하신 휴대폰 번호로 이메일 주소를 전송하였습니다.", signin.find("아이디 찾기", null).message)
        // The ID search texts the email to the phone. The password search then texts a password,
        // and logging in with it proves it is real.
        assertEquals(email, AppServer.sms(number))
        assertEquals("입력하신 휴대폰 번호로 비밀번호를 전송하였습니다.", signin.find("비밀번호 찾기", email).message)
        AppServer.login(email, AppServer.sms(number)!!)
    }

    @Test
    fun findWithUnknownDetailsShowsServerMessage() {
        account()
        val signin = start(SigninActivity::class.java)
        // A known phone with an unknown email gets the server's message, and the old password
        // still logs in, so nothing changed.
        assertEquals("가입된 정보가 없습니다.", signin.find("비밀번호 찾기", "other@test.kr").message)
        AppServer.login(email, "secret1")
    }

    @Test
    fun passwordChangeFromSettings() {
        val main = settings()
        main.click(R.id.setting_main_pw)
        val dialog = main.waitForDialog<PasswordChangeDialog>()
        dialog.type(R.id.dialog_password_current, "secret1")
        dialog.type(R.id.dialog_password_new, "secret2")
        dialog.type(R.id.dialog_password_newok, "secret2")
        val done = messageAfter(main, dialog.view(R.id.dialog_password_done))
        assertEquals("비밀번호가 변경되었습니다.", done.message)
        click(done.view(R.id.dialog_message_btn))
        // Closing the confirmation must also close the password dialog.
        assertTrue(main.dialogs().none { it is PasswordChangeDialog })
        AppServer.login(email, "secret2")
    }

    @Test
    fun passwordChangeChecksInOrderAndShowsServerError() {
        val main = settings()
        main.click(R.id.setting_main_pw)
        val dialog = main.waitForDialog<PasswordChangeDialog>()
        val done = dialog.view(R.id.dialog_password_done)
        // Fields are filled so that each local check fails in turn: current before new, then
        // confirm, then the mismatch. The last step passes every local check, so only the server's
        // wrong-current-password reply remains and secret1 stays valid.
        dialog.type(R.id.dialog_password_newok, "secret2")
        assertEquals("현재 비밀번호를 입력해 주세요.", messageAfter(main, done).message)
        dialog.type(R.id.dialog_password_current, "wrong-pw")
        assertEquals("새 비밀번호를 입력해 주세요.", messageAfter(main, done).message)
        dialog.type(R.id.dialog_password_new, "secret2")
        dialog.type(R.id.dialog_password_newok, "")
        assertEquals("새 비밀번호 확인을 입력해 주세요.", messageAfter(main, done).message)
        dialog.type(R.id.dialog_password_newok, "secret3")
        assertEquals("새 비밀번호가 일치하지 않습니다.", messageAfter(main, done).message)
        dialog.type(R.id.dialog_password_newok, "secret2")
        assertEquals("현재 비밀번호가 일치하지 않습니다.", messageAfter(main, done).message)
        AppServer.login(email, "secret1")
    }

    @Test
    fun logoutClearsTokenAndOpensSignIn() {
        val main = settings()
        val session = token
        main.click(R.id.setting_main_logout)
        val ask = main.waitForDialog<ActionDialog>()
        assertTrue(ask.texts().contains("로그아웃 하시겠습니까?"))
        // Kept so the next member's settings tab can be shown to be a new instance.
        val oldSettings = main.supportFragmentManager.fragments.filterIsInstance<SettingFragment>().single()
        ask.view(R.id.dialog_action_done).performClick()
        // The finished screen is destroyed as on a phone, before the server answers.
        repeat(100) { if (!main.isFinishing) shadowOf(Looper.getMainLooper()).runOneTask() }
        opened.pause().stop().destroy()
        waitUntil { token == "" }
        val next = shadowOf(main).nextStartedActivity
        assertEquals(SigninActivity::class.java.name, next.component!!.className)
        assertTrue(main.isFinishing)
        // The server refuses the old token with 401, so logout ended the session there.
        assertEquals(401, AppServer.call("GET", "/user", session).first)

        // The next member's tabs come up whole, on screens of their own.
        member("민수")
        val signin = start(SigninActivity::class.java, next)
        signin.findViewById<EditText>(R.id.signin_email_edit).setText("민수@test.kr")
        signin.findViewById<EditText>(R.id.signin_pw_edit).setText("secret1")
        signin.click(R.id.signin_btn)
        waitUntil { signin.isFinishing }
        // Main is opened with the intent the sign-in screen started.
        val second = start(MainActivity::class.java, shadowOf(signin).nextStartedActivity)
        await(second, R.id.waiting_info_btn)
        second.click(R.id.main_bottom_setting)
        await(second, R.id.setting_main_pw)
        assertNotSame(oldSettings, second.supportFragmentManager.fragments.filterIsInstance<SettingFragment>().single())
    }

    @Test
    fun deletionThanksThenLogsOut() {
        val main = settings()
        main.click(R.id.setting_main_secession)
        val ask = main.waitForDialog<SecessionDialog>()
        val thanks = messageAfter(main, ask.view(R.id.dialog_secession_done))
        assertEquals("지금까지 크리스천 소개팅 이용해주셔서 감사합니다.", thanks.message)
        click(thanks.view(R.id.dialog_message_btn))
        waitUntil { token == "" }
        assertEquals(SigninActivity::class.java.name, shadowOf(main).nextStartedActivity.component!!.className)
        assertTrue(main.isFinishing)
        // A deleted account's login throws ApiError with code 404.
        assertEquals(404, (runCatching { AppServer.login(email, "secret1") }.exceptionOrNull() as ApiError).code)
    }
}
