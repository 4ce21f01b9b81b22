/*
 * Defines how the signup screen and its presenter talk to each other. The view exposes click and
 * text-change streams and the current form values. The presenter subscribes to those streams,
 * checks the values in two passes and calls back into the view's dialog, navigation and state
 * methods.
 */
package com.zalredex.christianlove.screen.signup

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import com.google.firebase.analytics.FirebaseAnalytics
import io.reactivex.Observable
import kotlin.Unit

interface SignupContract {
    interface View: BaseView<BasePresenter> {
        val nextClick: Observable<Unit>
        val termsTextClick: Observable<Unit>
        val privacyTextClick: Observable<Unit>
        val termsLayoutClick: Observable<Unit>
        val privacyLayoutClick: Observable<Unit>
        val birthClick: Observable<Unit>
        val genderClick: Observable<Unit>
        val areaClick: Observable<Unit>

        val phoneClick: Observable<Unit>
        val phoneCodeChange: Observable<CharSequence>
        val phoneChange: Observable<CharSequence>
        val certificationClick: Observable<Unit>

        val firebaseAnalytics: FirebaseAnalytics

        val signupClick: Observable<Unit>

        val topClick: Observable<Unit>

        val email: String
        val pw: String
        val pwok: String
        val nick: String
        val name: String
        val birth: String
        /**
         * Unlike the other form values, area and gender are writable. The presenter only reads
         * them, and logs gender "0" as male in its analytics.
         */
        var area: String
        var gender: String
        val phone: String
        val certificationNumber: String
        val isTerms: Boolean
        val isPrivacy: Boolean

        fun moveTerms(isTerms: Boolean)

        fun changePrivacyTerms(isTerms: Boolean)

        fun timerChange()

        fun phoneChange(isSelect: Boolean)

        fun certification()

        fun certificationChange(isSelect: Boolean)

        fun moveActivity()

        fun changeInclude(isNext: Boolean = true)

        fun genderDialog()

        fun birthDialog()
        fun areaDialog()
        /**
         * The presenter sets this to true only after the server accepts the phone code. Signup is
         * refused while it is false.
         */
        var isVerifyCheck: Boolean

        /**
         * Each constant picks the message errorEmptyDialog shows. The presenter reports only the
         * first failing check, in a fixed order.
         */
        enum class ErrorEmptyType{
            EMAIL, NICK, NAME, PW, BIRTH, AREA, GENDER, PHONE, PRIVACY, EMAIL_VALIDATION, PW_CHECK, PW_LENGTH
        }
        fun errorEmptyDialog(type: ErrorEmptyType)

        fun onBackPressed()
    }

    interface Presenter: BasePresenter {
        fun signUp()

        fun isCheckDefault(): Boolean
        fun isInduction(): Boolean
        fun phoneCertification()
        fun certification()
    }
}
