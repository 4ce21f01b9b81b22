/*
 * Acts as the sign-in screen's view for SigninPresenter, which onCreate creates and starts so that
 * it subscribes to this screen's click streams. The presenter reads the email and password getters
 * and calls moveActivity back. moveActivity opens signup, or saves the token and email and then
 * opens the main screen. For FIND it chains two dialogs whose result goes back to the presenter's
 * lookup methods. On start the email field is filled from the email saved at the last successful
 * sign-in.
 */
package com.zalredex.christianlove.screen.signin

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.edit
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.FindDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.signup.SignupActivity
import com.zalredex.christianlove.utils.sharedPreferences
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable

class SigninActivity : BaseActivity(), SigninContract.View {
    private lateinit var presenter: SigninPresenter

    /**
     * Each read looks up the button again and builds a new throttled stream, so every subscriber
     * gets its own Observable.
     */
    override val signupClick: Observable<Unit>
        get() = findViewById<AppCompatButton>(R.id.signin_signup_btn).throttleClicks()
    override val signinClick: Observable<Unit>
        get() = findViewById<AppCompatButton>(R.id.signin_btn).throttleClicks()
    override val findClick: Observable<Unit>
        get() = findViewById<AppCompatButton>(R.id.signin_find_btn).throttleClicks()
    /**
     * Evaluated on each access, so the presenter gets the field's text at the moment it builds the
     * login request.
     */
    override val email: String
        get() = findViewById<AppCompatEditText>(R.id.signin_email_edit).text.toString()
    override val password: String
        get() = findViewById<AppCompatEditText>(R.id.signin_pw_edit).text.toString()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signin)

        // presenter is assigned right after start; only the FIND dialog callbacks use it, and
        // those run after a later click.
        SigninPresenter(this).apply {
            start()
            presenter = this
        }

        val rootView = findViewById<ConstraintLayout>(R.id.rootView)
        rootView.viewTreeObserver.addOnGlobalLayoutListener {
        }

        //SharedPreferences (저장된 email 불러오기)
        findViewById<AppCompatEditText>(R.id.signin_email_edit).setText(sharedPreferences().getString("signin_id",""))
    }

    override fun moveActivity(type: SigninContract.View.Type) {
        val clazz = when (type) {
            SigninContract.View.Type.SIGNUP -> SignupActivity::class.java
            SigninContract.View.Type.SIGNIN -> {
                // The token comes from UserData.member, which the presenter sets just before
                // calling moveActivity with SIGNIN; the email saved here prefills the field on the
                // next launch.
                sharedPreferences().edit {
                    putString("Authorization",UserData.member?.access_token)
                    putString("signin_id",email)
                }
                // The target class is taken from the object newInstance returns, not from a class
                // literal.
                MainActivity.newInstance().javaClass
            }
            SigninContract.View.Type.FIND -> {
                val title = getString(R.string.str_find)
                val items = resources.getStringArray(R.array.find_item)
                // Choosing item 0 opens FindDialog in email mode and sends only the phone number
                // to findUserEmail; any other item sends both phone and email to findPassword.
                SelectDialog(title, items.toList(), object : SelectDialog.CallBack {
                    override fun itemClick(data: String, index: Int) {
                        FindDialog(index == 0, object : FindDialog.CallBack {
                            override fun itemClick(email: String, phone: String) {
                                if (index == 0) {
                                    presenter.findUserEmail(phone)
                                } else {
                                    presenter.findPassword(phone, email)
                                }
                            }
                        }).show(supportFragmentManager, "")
                    }
                }).show(supportFragmentManager, "")
                // FIND only shows dialogs, so it returns before any Intent is built.
                return
            }
        }

        Intent(this, clazz).apply {
            // Inside apply, intent resolves to this activity's launching Intent, so its extras are
            // copied into the new one.
            intent.extras?.let {
                putExtras(it)
            }
            startActivity(this)
            // Only a successful sign-in closes this screen; after signup, pressing back returns
            // here.
            if (type == SigninContract.View.Type.SIGNIN)
                finish()
        }
    }

    /**
     * Back never closes the screen directly; only the dialog's confirm action calls finish.
     */
    override fun onBackPressed() {
        showFinishDialog()
    }

    private fun showFinishDialog() {
        ActionDialog("크리스천 소개팅 앱을 종료하시겠습니까?", {
            finish()
        }).show(supportFragmentManager, "")
    }
}
