/*
 * Robolectric tests that drive the launch and sign-in screens through the launcher intent, typed
 * text and button clicks, then check which activity each screen starts next, what it keeps in
 * shared preferences and which dialog it shows. Each test sets up its own state first, such as a
 * stored Authorization token, a denied notification permission or an account from member, and only
 * then starts the activity.
 */
package com.zalredex.christianlove

import android.content.Intent
import androidx.appcompat.widget.AppCompatEditText
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.signin.SigninActivity
import com.zalredex.christianlove.screen.splash.SplashActivity
import com.zalredex.christianlove.utils.sharedPreferences
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Shadows.shadowOf

/** Jobs 1, 2 and 4: the launch, sign-in and leaving from sign-in. */
class StartTest : AppTest() {

    private fun launch(): SplashActivity {
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)!!
        // Checks that the manifest's launcher entry is SplashActivity, so these tests start the
        // same screen a tap on the app icon would.
        assertEquals(SplashActivity::class.java.name, intent.component!!.className)
        return start(SplashActivity::class.java, intent)
    }

    @Test
    fun launchWithoutSessionOpensSignIn() {
        val splash = launch()
        var next: Intent? = null
        // nextStartedActivity hands out each started intent once and then drops it, so the intent
        // is kept in next the moment it appears rather than read a second time.
        waitUntil(4000) { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        assertEquals(SigninActivity::class.java.name, next!!.component!!.className)
    }

    @Test
    fun launchWithSessionLoadsProfileAndOpensMain() {
        val account = member("민수")
        // commit writes synchronously, so the token is stored before launch() starts the splash
        // screen.
        app.sharedPreferences().edit().putString("Authorization", account.token).commit()
        val splash = launch()
        var next: Intent? = null
        waitUntil { shadowOf(splash).nextStartedActivity?.also { next = it } != null }
        assertEquals(MainActivity::class.java.name, next!!.component!!.className)
        // The nickname matches only if the splash screen loaded the profile of the token's account
        // into UserData.
        assertEquals("민수", com.zalredex.christianlove.data.UserData.member!!.nickname)
    }

    @Test
    fun launchWithNotificationsDeniedCloses() {
        // With this permission denied, the splash screen must finish without starting any other
        // screen, which the null check below confirms.
        shadowOf(app).denyPermissions(android.Manifest.permission.POST_NOTIFICATIONS)
        val splash = launch()
        waitUntil { splash.isFinishing }
        assertEquals(null, shadowOf(splash).nextStartedActivity)
    }

    @Test
    fun signInSavesSessionAndEmail() {
        member("민수")
        val signin = start(SigninActivity::class.java)
        signin.findViewById<AppCompatEditText>(R.id.signin_email_edit).setText("민수@test.kr")
        signin.findViewById<AppCompatEditText>(R.id.signin_pw_edit).setText("secret1")
        signin.click(R.id.signin_btn)
        waitUntil { signin.isFinishing }
        assertEquals(MainActivity::class.java.name, shadowOf(signin).nextStartedActivity.component!!.className)
        // Any non-empty Authorization value passes; the token itself is not compared with the
        // account's.
        assertTrue(app.sharedPreferences().getString("Authorization", "")!!.isNotEmpty())
        // The email is prefilled on the next visit.
        val again = start(SigninActivity::class.java)
        assertEquals("민수@test.kr", again.findViewById<AppCompatEditText>(R.id.signin_email_edit).text.toString())
    }

    @Test
    fun signInErrorShowsServerMessage() {
        member("민수")
        val signin = start(SigninActivity::class.java)
        signin.findViewById<AppCompatEditText>(R.id.signin_email_edit).setText("민수@test.kr")
        signin.findViewById<AppCompatEditText>(R.id.signin_pw_edit).setText("wrong-pw")
        signin.click(R.id.signin_btn)
        val dialog = signin.waitForDialog<MessageDialog>()
        // Passes when any dialog text contains 비밀번호; the full list of texts is the assertion
        // message, so a failed run shows what the dialog actually said.
        assertTrue(dialog.texts().toString(), dialog.texts().any { it.contains("비밀번호") })
        // A rejected password keeps the user on the sign-in screen.
        assertTrue(!signin.isFinishing)
    }

    @Test
    fun backOnSignInAsksThenCloses() {
        val signin = start(SigninActivity::class.java)
        // Back only opens an ActionDialog here; the screen finishes once that dialog's done button
        // is clicked.
        signin.onBackPressed()
        val dialog = signin.waitForDialog<ActionDialog>()
        click(dialog.requireView().findViewById(R.id.dialog_action_done))
        assertTrue(signin.isFinishing)
    }
}
