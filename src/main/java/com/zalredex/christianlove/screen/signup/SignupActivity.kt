/*
 * Runs the signup screen as the presenter's view. It hands SignupPresenter throttled click
 * streams, text-change streams and live field values, and the presenter drives the screen back
 * through the methods below. Picking a birth date opens the area dialog, and picking an area opens
 * the gender dialog. A 180-second SMS countdown runs in disposeTimer until it expires or
 * certification() stops it. moveActivity() saves the session to shared preferences and opens the
 * main screen in a fresh task. The layout switches between a default form and an induction part,
 * and back press returns from the second to the first.
 */
package com.zalredex.christianlove.screen.signup

import android.content.Intent
import android.graphics.Paint
import android.os.Bundle
import android.telephony.PhoneNumberFormattingTextWatcher
import android.view.View.GONE
import android.view.View.VISIBLE

import androidx.core.content.edit

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseActivity
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.BirthDialog
import com.zalredex.christianlove.screen.dialog.LocationDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.sharedPreferences
import com.zalredex.christianlove.utils.throttleClicks
import com.google.firebase.analytics.FirebaseAnalytics
import com.jakewharton.rxbinding2.widget.textChanges
import io.reactivex.Observable
import io.reactivex.disposables.Disposable
import kotlinx.android.synthetic.main.activity_signup.*

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.concurrent.TimeUnit

class SignupActivity : BaseActivity(), SignupContract.View {

    /**
     * Set in onCreate before start() and never replaced.
     */
    private lateinit var presenter: SignupPresenter
    /**
     * Null before the first countdown. It is non-null and not disposed while a countdown runs,
     * which timerChange and certification check.
     */
    private var disposeTimer: Disposable? = null

    /**
     * Empty until a date is picked. It then holds Date.toString() output, not the displayed
     * format.
     */
    private var birthString = ""

    /**
     * Empty until chosen. Otherwise it is the 1-based position in locations_array as text.
     */
    override var area = ""
    /**
     * Empty until chosen. Otherwise it is the 0-based position in gender_array as text.
     */
    override var gender = ""
    override var isVerifyCheck = false


    /**
     * Created on first use, once the activity has its context.
     */
    override val firebaseAnalytics: FirebaseAnalytics by lazy { FirebaseAnalytics.getInstance(this) }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_signup)

        // The presenter is built and started after setContentView, because every getter below
        // reads inflated widgets.
        presenter = SignupPresenter(this)
        presenter.start()

        // Formats the number as it is typed, using the device's default locale.
        signup_phone_edit.addTextChangedListener(PhoneNumberFormattingTextWatcher())

        // The OR keeps the existing paint flags and only adds underlining.
        signup_privacy_btn.paintFlags = signup_privacy_btn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
        signup_terms_btn.paintFlags = signup_terms_btn.paintFlags or Paint.UNDERLINE_TEXT_FLAG
    }


    /**
     * Each read of these getters builds a new throttled stream, so each subscriber gets its own.
     */
    override val nextClick: Observable<Unit> get() = signup_next_btn.throttleClicks()
    override val birthClick: Observable<Unit> get() = signup_birth_layout.throttleClicks()
    override val areaClick: Observable<Unit> get() = signup_area_layout.throttleClicks()
    override val genderClick: Observable<Unit> get() = signup_gender_layout.throttleClicks()
    override val phoneClick: Observable<Unit> get() = signup_phone_btn.throttleClicks()
    override val certificationClick: Observable<Unit> get() = signup_certification_btn.throttleClicks()
    override val signupClick: Observable<Unit> get() = signup_btn.throttleClicks()



    /**
     * RxBinding text streams emit the current text as soon as they are subscribed, before any
     * edit.
     */
    override val phoneCodeChange: Observable<CharSequence> get() = signup_certification_edit.textChanges()
    override val phoneChange: Observable<CharSequence> get() = signup_phone_edit.textChanges()

    override val privacyLayoutClick: Observable<Unit> get() = signup_privacy_layout.throttleClicks()
    override val privacyTextClick: Observable<Unit> get() = signup_privacy_btn.throttleClicks()
    override val termsLayoutClick: Observable<Unit> get() = signup_terms_layout.throttleClicks()
    override val termsTextClick: Observable<Unit> get() = signup_terms_btn.throttleClicks()

    /**
     * Values are read from the widgets at each access, with no caching.
     */
    override val email: String get() = signup_email_edit.text.toString()
    override val nick: String get() = signup_nick_edit.text.toString()
    override val name: String get() = signup_name_edit.text.toString()
    override val pw: String get() = signup_pw_edit.text.toString()
    override val pwok: String get() = signup_pwok_edit.text.toString()

    /**
     * Returns an empty string if no date has been picked.
     */
    override val birth: String get() = birthString

    override val phone: String get() = signup_phone_edit.text.toString()
    override val certificationNumber: String get() = signup_certification_edit.text.toString()

    /**
     * The selected state of these views serves as the checkbox value, and changePrivacyTerms flips
     * it.
     */
    override val isPrivacy: Boolean get() = signup_privacy_check.isSelected
    override val isTerms: Boolean get() = signup_terms_check.isSelected

    override val topClick: Observable<Unit> get() = signup_top.throttleClicks()


    override fun timerChange() {
        // The counter is local to this call, so each new countdown starts again from zero.
        var second = 0
        // The phone button is deselected even when a running countdown makes the method return
        // early.
        phoneChange(false)

        // A timer that is still running is left alone
        when (disposeTimer?.isDisposed) {
            false -> return
            else -> {}
        }

        // take(180) ends the stream after 180 one-second ticks, which triggers the completion
        // handler below.
        val observable = Observable.interval(1, TimeUnit.SECONDS).take(180)

        // The subscription is bound to the activity's scopeProvider through autoDisposable.
        disposeTimer = observable.autoDisposable(this.scopeProvider).subscribe({
            // Remaining time is 180 minus the ticks so far. The first tick, after one second,
            // shows 3 min 0 s, and the next shows 2 min 59 s.
            signup_time_txt.text = getString(R.string.sms_deadline, (180 - second) / 60, (180 - second) % 60)
            second++
            if (second == 17) {
                phoneChange(true)
            }
        }, { it.printStackTrace() }, {
            signup_time_txt.text = "인증 시간이 초과되었습니다."
        })

    }


    /**
     * Exactly one of the two included layouts is visible: true shows the induction part, false
     * shows the default form.
     */
    override fun changeInclude(isNext: Boolean) {
        include_signup_default.visibility = if (!isNext) {
            VISIBLE
        } else {
            GONE
        }
        include_signup_induction.visibility = if (!isNext) {
            GONE
        } else {
            VISIBLE
        }
    }

    override fun certification() {
        // Only a running countdown is disposed. Disposing skips the completion handler, so the
        // timeout text never replaces the confirmation.
        when (disposeTimer?.isDisposed) {
            false -> disposeTimer?.dispose()
            else -> {}
        }
        signup_time_txt.text = "인증되었습니다."
        MessageDialog("인증되었습니다.").show(supportFragmentManager, "")
    }

    override fun moveActivity() {
        // The access token is written as null if UserData.member is null.
        sharedPreferences().edit {
            putString("Authorization", UserData.member?.access_token)
            putString("signin_id", email)
        }
        // The target class is taken from the object newInstance() returns. The flags clear the
        // task so back cannot return to signup.
        Intent(this, MainActivity.newInstance()::class.java).let {
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
            it.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            it.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK)
            startActivity(it)
            finish()
        }
    }

    override fun moveTerms(isTerms: Boolean) {
        Intent(this, TermActivity::class.java).let {
            // The extra tells TermActivity whether to show terms (true) or the privacy policy
            // (false).
            it.putExtra("isTerms", isTerms)
            startActivity(it)
        }
    }

    override fun changePrivacyTerms(isTerms: Boolean) {
        // true flips the terms check, and any other value flips the privacy check.
        when (isTerms) {
            true -> {
                signup_terms_check.isSelected = !signup_terms_check.isSelected
            }
            else -> {
                signup_privacy_check.isSelected = !signup_privacy_check.isSelected
            }
        }
    }

    override fun certificationChange(isSelect: Boolean) {
        signup_certification_btn.isSelected = isSelect
    }

    override fun phoneChange(isSelect: Boolean) {
        signup_phone_btn.isSelected = isSelect
    }

    override fun areaDialog() {
        val list = resources.getStringArray(R.array.locations_array).toList()
        LocationDialog("지역", list, object : LocationDialog.CallBack {
            override fun itemClick(data: String, index: Int) {
                // The stored area is one above the list index, so picking the third item stores
                // "3".
                area = (index + 1).toString()
                signup_area_text.setTextColor(resources.getColor(android.R.color.black))
                signup_area_text.text = data
                // Chains straight on to the gender choice.
                genderDialog()
            }
        }).show(supportFragmentManager, "")
    }

    override fun genderDialog() {
        val list = resources.getStringArray(R.array.gender_array).toList()
        SelectDialog("성별", list, object : SelectDialog.CallBack {
            override fun itemClick(data: String, index: Int) {
                // Stored 0-based, so the first item gives "0".
                gender = index.toString()
                signup_gender_text.setTextColor(resources.getColor(android.R.color.black))
                signup_gender_text.text = data
                signup_phone_edit.requestFocus()
            }
        }).show(supportFragmentManager, "")
    }


    override fun birthDialog() {
        BirthDialog(object : BirthDialog.CallBack {
            override fun onDatePick(year: Int, month: Int, day: Int) {
                val calendar = Calendar.getInstance()
                // clear() zeroes the time fields, so only the picked date remains.
                calendar.clear()
                // The dialog's month is taken as 1-based and shifted for Calendar. For example,
                // 2000, 3, 5 gives 5 March 2000.
                calendar.set(year, month - 1, day)
                val time = calendar.time

                birthString = time.toString()
                val sdf = SimpleDateFormat("yyyy년 M월 d일")
                signup_birth_text.text = sdf.format(time)
                signup_birth_text.setTextColor(resources.getColor(android.R.color.black))
                // Chains on to the area choice, which in turn opens the gender choice.
                areaDialog()
            }
        }).show(supportFragmentManager, "")
    }


    override fun errorEmptyDialog(type: SignupContract.View.ErrorEmptyType) {
        // The when is an expression, so it must cover every ErrorEmptyType. A new enum value will
        // not compile until it gets a message here.
        MessageDialog(when (type) {
            SignupContract.View.ErrorEmptyType.EMAIL -> "아이디를 입력해 주세요. (예: admin@sample.example)"
            SignupContract.View.ErrorEmptyType.NICK -> "닉네임을 입력해 주세요."
            SignupContract.View.ErrorEmptyType.NAME -> "이름(실명)을 입력해 주세요."
            SignupContract.View.ErrorEmptyType.PW -> "비밀번호 및 비밀번호 확인을 입력해 주세요."
            SignupContract.View.ErrorEmptyType.BIRTH -> "생년월일을 입력해 주세요."
            SignupContract.View.ErrorEmptyType.AREA -> "지역을 선택해 주세요."
            SignupContract.View.ErrorEmptyType.GENDER -> "성별을 선택해 주세요."
            SignupContract.View.ErrorEmptyType.PHONE -> "전화번호 인증을 해주세요."
            SignupContract.View.ErrorEmptyType.EMAIL_VALIDATION -> "이메일 형식이 잘못되었습니다. (예: admin@sample.example)"
            SignupContract.View.ErrorEmptyType.PW_CHECK -> "입력하신 비밀번호가 일치하지 않습니다."
            SignupContract.View.ErrorEmptyType.PW_LENGTH -> "비밀번호는 최소 6자 이상 입력해주세요."
            SignupContract.View.ErrorEmptyType.PRIVACY -> "이용약관 및 개인정보 이용방침에 동의해주세요."
        }).show(supportFragmentManager, "")
    }


    override fun onBackPressed() {
        // From the induction part, back shows the default form instead of leaving the screen.
        if (include_signup_default.visibility == VISIBLE) {
            super.onBackPressed()
        } else {
            changeInclude(false)
        }
    }

}
