/*
 * Runs sign-up end to end. openSignup starts SigninActivity and follows its sign-up button to
 * SignupActivity. The helpers then fill step one, answer the picker dialogs and verify the phone
 * with the code AppServer records. The tests check the order of the validation messages, the
 * server's phone errors and the code countdown on a swapped RxJava computation clock. A completed
 * sign-up must store the token, open MainActivity and log the analytics events. The file-level
 * find and messageAfter helpers, and the MessageDialog.message property, are also used by the
 * settings and profile tests.
 */
package com.zalredex.christianlove

import android.content.Intent
import android.view.View
import android.widget.EditText
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.zalredex.christianlove.screen.dialog.BirthDialog
import com.zalredex.christianlove.screen.dialog.LocationDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.signin.SigninActivity
import com.zalredex.christianlove.screen.signup.SignupActivity
import com.zalredex.christianlove.screen.signup.TermActivity
import com.zalredex.christianlove.utils.sharedPreferences
import io.reactivex.plugins.RxJavaPlugins
import io.reactivex.schedulers.TestScheduler
import java.util.Calendar
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import server.AppServer

/** Job 5: sign-up, its checks in order, the phone verification and its errors. */
class SignupTest : AppTest() {

    /** Not "phone": inside SignupActivity extensions that name is the activity's own field. */
    private val number = "01012345678"

    /** Opens sign-up the way a user does: the sign-up button on the sign-in screen. */
    private fun openSignup(): SignupActivity {
        // Starts the sign-up screen from the intent the sign-in button actually started, so any
        // extras it adds reach SignupActivity.
        val signin = start(SigninActivity::class.java)
        signin.click(R.id.signin_signup_btn)
        val next = shadowOf(signin).nextStartedActivity
        assertEquals(SignupActivity::class.java.name, next.component!!.className)
        return start(SignupActivity::class.java, next)
    }

    private fun SignupActivity.type(id: Int, text: String) = findViewById<EditText>(id).setText(text)

    private fun SignupActivity.text(id: Int) = findViewById<TextView>(id).text.toString()

    /**
     * Fills every step-one field with values that pass all of its checks. It clicks next directly
     * rather than through messageAfter, because no message is expected. The induction panel
     * becoming visible proves step one passed.
     */
    private fun SignupActivity.toStepTwo(): SignupActivity {
        type(R.id.signup_email_edit, "new@test.kr")
        type(R.id.signup_nick_edit, "은혜")
        type(R.id.signup_name_edit, "김은혜")
        type(R.id.signup_pw_edit, "secret1")
        type(R.id.signup_pwok_edit, "secret1")
        click(R.id.signup_next_btn)
        assertTrue(findViewById<View>(R.id.include_signup_induction).isShown)
        return this
    }

    /**
     * Delegates to the file-level messageAfter with this activity.
     */
    private fun SignupActivity.messageAfter(id: Int) = messageAfter(this, findViewById(id)).message

    /** Asks for a code and enters the one the server sent. */
    private fun SignupActivity.verifyPhone() {
        type(R.id.signup_phone_edit, number)
        click(R.id.signup_phone_btn)
        // AppServer.phoneCode stays null until the app's request reaches the server, so a code
        // exists before it is typed.
        waitUntil { AppServer.phoneCode(number) != null }
        type(R.id.signup_certification_edit, AppServer.phoneCode(number)!!)
        assertEquals("인증되었습니다.", messageAfter(R.id.signup_certification_btn))
    }

    @Test
    fun signUpRegistersAndOpensMain() {
        AppServer.setTos("이용약관 본문")
        AppServer.setPrivacy("개인정보 본문")
        val signup = openSignup().toStepTwo()

        // Birth, then area, then gender, each dialog opening the next.
        signup.click(R.id.signup_birth_layout)
        click(find(signup.waitForDialog<BirthDialog>(), "확인"))
        // The birth dialog is confirmed as it opens; its value lies in the year 19 years before
        // the current one.
        assertTrue(signup.text(R.id.signup_birth_text).startsWith("${Calendar.getInstance().get(Calendar.YEAR) - 19}년"))
        val area = signup.waitForDialog<LocationDialog>()
        // The area list leaves out 제주도.
        assertFalse(area.texts().contains("제주도"))
        click(find(area, "경기도"))
        assertEquals("경기도", signup.text(R.id.signup_area_text))
        click(find(signup.waitForDialog<SelectDialog>(), "여자"))
        assertEquals("여자", signup.text(R.id.signup_gender_text))

        // The code request starts the three-minute countdown.
        signup.type(R.id.signup_phone_edit, number)
        signup.click(R.id.signup_phone_btn)
        // The countdown shows once the code request succeeds. After verification the same text
        // view shows the confirmation message.
        waitUntil { signup.text(R.id.signup_time_txt) == "남은 시간 03:00" }
        signup.type(R.id.signup_certification_edit, AppServer.phoneCode(number)!!)
        assertEquals("인증되었습니다.", signup.messageAfter(R.id.signup_certification_btn))
        assertEquals("인증되었습니다.", signup.text(R.id.signup_time_txt))

        // The terms text opens the terms page; the rows toggle the consents.
        signup.click(R.id.signup_terms_btn)
        val termsIntent = shadowOf(signup).nextStartedActivity
        assertEquals(TermActivity::class.java.name, termsIntent.component!!.className)
        // The terms text opens TermActivity with isTerms set. The privacy text opens the same
        // activity on its second tab.
        assertTrue(termsIntent.getBooleanExtra("isTerms", false))
        val terms = start(TermActivity::class.java, termsIntent)
        waitUntil { terms.findViewById<ViewPager>(R.id.term_viewpager).adapter != null }
        // Waits for the server's terms body to appear somewhere in the terms window.
        waitUntil { texts(terms.window.decorView).contains("이용약관 본문") }
        terms.click(R.id.terms_top_btn)
        assertTrue(terms.isFinishing)
        // The privacy text opens the privacy page.
        signup.click(R.id.signup_privacy_btn)
        val privacy = start(TermActivity::class.java, shadowOf(signup).nextStartedActivity)
        waitUntil { privacy.findViewById<ViewPager>(R.id.term_viewpager).adapter != null }
        assertEquals(1, privacy.findViewById<ViewPager>(R.id.term_viewpager).currentItem)
        assertEquals(1, privacy.findViewById<TabLayout>(R.id.term_tab).selectedTabPosition)
        // The rows, not the texts, toggle the consents; the texts only open TermActivity.
        signup.click(R.id.signup_privacy_layout)
        signup.click(R.id.signup_terms_layout)
        assertTrue(signup.findViewById<View>(R.id.signup_privacy_check).isSelected)
        assertTrue(signup.findViewById<View>(R.id.signup_terms_check).isSelected)

        signup.click(R.id.signup_btn)
        // Submitting finishes sign-up and starts MainActivity with FLAG_ACTIVITY_CLEAR_TASK, so no
        // sign-up screen stays behind it.
        waitUntil { signup.isFinishing }
        val main = shadowOf(signup).nextStartedActivity
        assertEquals(MainActivity::class.java.name, main.component!!.className)
        assertTrue(main.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0)
        // Reads the new member back with the token the app saved. gender 1 and location 2 are what
        // the server holds for 여자 and 경기도 picked above.
        val token = app.sharedPreferences().getString("Authorization", "")!!
        val (code, me) = AppServer.call("GET", "/user", token)
        assertEquals(200, code)
        assertTrue(me, me.contains("\"nickname\":\"은혜\"") && me.contains("\"gender\":1") && me.contains("\"location\":2"))
        assertEquals("new@test.kr", app.sharedPreferences().getString("signin_id", ""))
        // Reads Robolectric's log for the FirebaseAnalytics tag and expects exactly these two
        // events, the female one first.
        val events = ShadowLog.getLogsForTag("FirebaseAnalytics").map { it.msg }
        assertEquals(listOf("logEvent: sign_complete_female {method=sign_up}", "logEvent: sign_complete_all {method=sign_up}"), events)

        // Approved, she shows with her age (born 19 years ago, counted from one) in a brother's timeline.
        AppServer.approve(json(AppServer.call("GET", "/user", token)).asJsonObject["id"].asInt)
        val list = await(mainOnTimeline(member("민수")), R.id.timeline_recycler)
        waitUntil { findText(list, "은혜(20세)") != null }
    }

    /**
     * Each step fixes one field and expects the next check's message, so a change in the app's
     * check order fails here.
     */
    @Test
    fun signupChecksRunInOrder() {
        val signup = openSignup()
        // Step 1 (isCheckDefault): the first failing check is the one reported.
        val next = R.id.signup_next_btn
        // A password typed first shows that the email check still comes before it.
        signup.type(R.id.signup_pw_edit, "abc")
        assertEquals("아이디를 입력해 주세요. (예: admin@sample.example)", signup.messageAfter(next))
        signup.type(R.id.signup_email_edit, "new@test.kr")
        assertEquals("닉네임을 입력해 주세요.", signup.messageAfter(next))
        signup.type(R.id.signup_nick_edit, "은혜")
        assertEquals("이름(실명)을 입력해 주세요.", signup.messageAfter(next))
        signup.type(R.id.signup_name_edit, "김은혜")
        assertEquals("비밀번호 및 비밀번호 확인을 입력해 주세요.", signup.messageAfter(next))
        // With a three-character password the length check fires before the mismatch check, even
        // though abc and abd differ.
        signup.type(R.id.signup_pwok_edit, "abd")
        assertEquals("비밀번호는 최소 6자 이상 입력해주세요.", signup.messageAfter(next))
        signup.type(R.id.signup_pw_edit, "secret1")
        assertEquals("입력하신 비밀번호가 일치하지 않습니다.", signup.messageAfter(next))
        signup.type(R.id.signup_pwok_edit, "secret1")
        Thread.sleep(750)
        signup.click(next)
        assertTrue(signup.findViewById<View>(R.id.include_signup_induction).isShown)

        // Step 2 (isInduction): birth, area, gender, phone verification, then both consents.
        val submit = R.id.signup_btn
        assertEquals("생년월일을 입력해 주세요.", signup.messageAfter(submit))
        signup.click(R.id.signup_birth_layout)
        click(find(signup.waitForDialog<BirthDialog>(), "확인"))
        // Cancelling the area dialog that follows the birth pick leaves the area empty, so the
        // next message names the area.
        click(find(signup.waitForDialog<LocationDialog>(), "취소"))
        assertEquals("지역을 선택해 주세요.", signup.messageAfter(submit))
        signup.click(R.id.signup_area_layout)
        click(find(signup.waitForDialog<LocationDialog>(), "서울"))
        // Cancelling the gender dialog that follows the area pick leaves the gender empty.
        click(find(signup.waitForDialog<SelectDialog>(), "취소"))
        assertEquals("성별을 선택해 주세요.", signup.messageAfter(submit))
        signup.click(R.id.signup_gender_layout)
        click(find(signup.waitForDialog<SelectDialog>(), "남자"))
        assertEquals("전화번호 인증을 해주세요.", signup.messageAfter(submit))
        signup.verifyPhone()
        signup.click(R.id.signup_privacy_layout)
        // Only the privacy consent is set, so the consent message still appears.
        assertEquals("이용약관 및 개인정보 이용방침에 동의해주세요.", signup.messageAfter(submit))
        assertFalse(signup.isFinishing)
        // The server answers 404 for the email, so no account was created.
        assertEquals(404, AppServer.call("POST", "/session", form = mapOf("email" to "new@test.kr")).first)
    }

    @Test
    fun phoneErrorsShowServerMessages() {
        AppServer.register(mapOf("email" to "a@test.kr", "password" to "secret1", "nickname" to "가입자", "phone" to number))
        val gone = AppServer.register(mapOf("email" to "b@test.kr", "password" to "secret1", "nickname" to "탈퇴자", "phone" to "01099998888"))
        // Deleting the second account leaves its number withdrawn, which the server reports
        // differently from a number in use.
        AppServer.call("DELETE", "/user", gone.token)
        val signup = openSignup().toStepTwo()

        signup.type(R.id.signup_phone_edit, number)
        assertEquals("이미 가입된 휴대폰 번호입니다.", signup.messageAfter(R.id.signup_phone_btn))
        signup.type(R.id.signup_phone_edit, "01099998888")
        assertEquals("최근 탈퇴한 휴대폰 번호입니다. 2년 후 재 가입 가능합니다.", signup.messageAfter(R.id.signup_phone_btn))
        signup.type(R.id.signup_phone_edit, "01055556666")
        Thread.sleep(750)
        signup.click(R.id.signup_phone_btn)
        waitUntil { AppServer.phoneCode("01055556666") != null }
        // The typed code differs from the one the server sent, so verification is refused.
        signup.type(R.id.signup_certification_edit, "000")
        assertEquals("인증번호가 일치하지 않습니다.", signup.messageAfter(R.id.signup_certification_btn))
    }

    @Test
    fun codeWindowClosesAfterThreeMinutes() {
        val signup = openSignup().toStepTwo()
        val clock = TestScheduler()
        // Installed after step one but before the code request, so the countdown that request
        // creates runs on this clock. The finally block removes it, so later tests get the normal
        // computation scheduler.
        RxJavaPlugins.setComputationSchedulerHandler { clock }
        try {
            signup.type(R.id.signup_phone_edit, number)
            signup.click(R.id.signup_phone_btn)
            // The phone button stays deselected while no new code can be asked for.
            waitUntil { !signup.findViewById<View>(R.id.signup_phone_btn).isSelected }
            // The first second puts 03:00 on screen. At 17 s in total the screen reads 02:44, that
            // is 164 s left. The 163 s that follow bring the total to 180 s, when the timeout text
            // shows.
            clock.advanceTimeBy(1, TimeUnit.SECONDS)
            waitUntil { signup.text(R.id.signup_time_txt) == "남은 시간 03:00" }
            // A new code may be asked for after 17 seconds.
            clock.advanceTimeBy(16, TimeUnit.SECONDS)
            waitUntil { signup.text(R.id.signup_time_txt) == "남은 시간 02:44" }
            assertTrue(signup.findViewById<View>(R.id.signup_phone_btn).isSelected)
            clock.advanceTimeBy(163, TimeUnit.SECONDS)
            waitUntil { signup.text(R.id.signup_time_txt) == "인증 시간이 초과되었습니다." }
        } finally {
            RxJavaPlugins.setComputationSchedulerHandler(null)
        }
    }
}

/** The view in [dialog] that shows [text] (a list row, a button). */
internal fun AppTest.find(dialog: DialogFragment, text: String): View {
    // Waits until the text is found under the dialog's view, then looks it up again to return it.
    waitUntil { findText(dialog.requireView(), text) != null }
    return findText(dialog.requireView(), text)!!
}

/** Clicks [view] after the click throttle and gives the message dialog that comes up. */
internal fun AppTest.messageAfter(activity: FragmentActivity, view: View): MessageDialog {
    // Counting before the click means an already open message dialog cannot satisfy the wait; the
    // newest one is returned. The 750 ms pause keeps successive calls apart.
    val before = activity.dialogs().count { it is MessageDialog }
    Thread.sleep(750)
    click(view)
    waitUntil { activity.dialogs().count { it is MessageDialog } > before }
    return activity.dialogs().last { it is MessageDialog } as MessageDialog
}

/**
 * requireView throws while the dialog has no view, so callers wait for the dialog before reading
 * this.
 */
internal val MessageDialog.message: String
    get() = requireView().findViewById<TextView>(R.id.dialog_message_txt).text.toString()
