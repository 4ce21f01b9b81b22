/*
 * Drives the signup form by turning view events into validation, API calls and view updates. Every
 * subscription goes through autoDisposable with view.scopeProvider. The expected flow has four
 * steps: isCheckDefault gates the first step, phoneCertification requests a code, certification
 * confirms it and sets isVerifyCheck, and signUp registers the account once isInduction passes.
 * Only HttpException failures are shown to the user; every failure's stack trace is printed.
 */
package com.zalredex.christianlove.screen.signup

import android.os.Bundle
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import retrofit2.HttpException

class SignupPresenter(private val view: SignupContract.View) :
        SignupContract.Presenter {

    override fun start() {
        viewEvent()
    }

    override fun signUp() {

        // Only the second-step checks run here; the first-step fields were already checked when
        // the next click moved the form forward.
        if(!isInduction())
            return
        // These keys are the field names the register request sends, with deviceType fixed to
        // "android".
        val map = hashMapOf<String, String>()
        map["email"] = view.email
        map["password"] = view.pw
        map["name"] = view.name
        map["nickname"] = view.nick
        map["birth"] = view.birth
        map["location"] = view.area
        map["gender"] = view.gender
        map["phone"] = view.phone
        map["phoneCode"] = view.certificationNumber
        map["deviceType"] = "android"
        autoDisposable(christianloveApi.register(map), view.scopeProvider).subscribe({
            // The returned member is stored before the analytics events are logged and before
            // moveActivity is called.
            UserData.member = it
            val params = Bundle()
            params.putString("method", "sign_up")
            // Gender "0" logs the male event and any other value logs the female event;
            // sign_complete_all is logged in both cases.
            if (view.gender == "0"){
                view.firebaseAnalytics.logEvent("sign_complete_male", params)
            }else{
                view.firebaseAnalytics.logEvent("sign_complete_female", params)
            }
            view.firebaseAnalytics.logEvent("sign_complete_all", params)
            view.moveActivity()

        },{
            if(it is HttpException){
                view.errorApiDialog(it.getError().data)
            }
            it.printStackTrace()
        })

    }

    override fun isCheckDefault(): Boolean {

        // The first true branch wins. For example, with pw "abc12" and pwok "abc12" the result is
        // PW_LENGTH (length 5 < 6); with "abcdef" and "abcdeg" it is PW_CHECK.
        val type = when {
            view.email.isEmpty() -> {
                SignupContract.View.ErrorEmptyType.EMAIL
            }
            view.nick.isEmpty() -> {
                SignupContract.View.ErrorEmptyType.NICK
            }
            view.name.isEmpty() -> {
                SignupContract.View.ErrorEmptyType.NAME
            }
            view.pw.isEmpty() || view.pwok.isEmpty() -> {
                SignupContract.View.ErrorEmptyType.PW
            }
            // The length check comes before the match check, so a short password is reported as
            // PW_LENGTH even when the confirmation differs.
            view.pw.length < 6 -> {
                SignupContract.View.ErrorEmptyType.PW_LENGTH
            }
            view.pw != view.pwok -> {
                SignupContract.View.ErrorEmptyType.PW_CHECK
            }
            else -> null
        }
        // Exactly one dialog is shown when the result is false; true means no dialog was shown.
        return if(type != null) {
            view.errorEmptyDialog(type)
            false
        }
        else true
    }

    override fun isInduction(): Boolean {

        val type =  when {
            view.birth.isEmpty() -> {
                SignupContract.View.ErrorEmptyType.BIRTH
            }
            view.area.isEmpty() -> {
                SignupContract.View.ErrorEmptyType.AREA
            }
            view.gender.isEmpty() -> {
                SignupContract.View.ErrorEmptyType.GENDER
            }
            // This flag becomes true only in certification's success handler, so skipping the code
            // step always yields PHONE.
            !view.isVerifyCheck -> {
                SignupContract.View.ErrorEmptyType.PHONE
            }
            // Both agreements are required, and a missing one of either kind yields the same
            // PRIVACY error.
            !view.isPrivacy || !view.isTerms -> {
                SignupContract.View.ErrorEmptyType.PRIVACY
            }
            else -> null
        }
        return if(type != null) {
            view.errorEmptyDialog(type)
            false
        }
        else true
    }

    override fun phoneCertification(){
        // On success only view.timerChange runs; no verification state is set here, so
        // certification must still succeed before signup.
        autoDisposable(christianloveApi.accountValidate(view.phone), view.scopeProvider).subscribe({
            view.timerChange()
        },{
            if(it is HttpException) {
                val error = it.getError()
                // "Forbidden" means the number belongs to a recently withdrawn account
                if(error.name == "Forbidden"){
                    view.errorApiDialog("최근 탈퇴한 휴대폰 번호입니다. 2년 후 재 가입 가능합니다.")
                    return@subscribe
                }
                view.errorApiDialog(error.data)
            }
            it.printStackTrace()
        })
    }

    override fun certification(){
        // The flag is set before view.certification is called, so the view already sees it as
        // true.
        autoDisposable(christianloveApi.phoneCode(view.phone,view.certificationNumber), view.scopeProvider).subscribe({
            view.isVerifyCheck = true
            view.certification()
        },{
            if(it is HttpException) {
                view.errorApiDialog(it.getError().data)
            }
            it.printStackTrace()
        })
    }

    /**
     * Called from start; each view stream is mapped either to a view method or to one of the
     * presenter's own calls.
     */
    override fun viewEvent() {

        autoDisposable(view.areaClick, view.scopeProvider).subscribe {
            view.areaDialog()
        }
        autoDisposable(view.birthClick, view.scopeProvider).subscribe {
            view.birthDialog()
        }
        autoDisposable(view.certificationClick, view.scopeProvider).subscribe {
            certification()
        }
        autoDisposable(view.genderClick, view.scopeProvider).subscribe {
            view.genderDialog()
        }
        // The form moves on only when the first-step checks pass; changeInclude uses its default
        // isNext = true.
        autoDisposable(view.nextClick, view.scopeProvider).subscribe {
            if(isCheckDefault())
                view.changeInclude()
        }
        autoDisposable(view.phoneClick, view.scopeProvider).subscribe {
            phoneCertification()
        }
        autoDisposable(view.signupClick, view.scopeProvider).subscribe {
            signUp()
        }
        // Any non-empty text selects the control and empty text deselects it.
        autoDisposable(view.phoneCodeChange, view.scopeProvider).subscribe {
            view.certificationChange(it.isNotEmpty())
        }
        autoDisposable(view.phoneChange, view.scopeProvider).subscribe {
            view.phoneChange(it.isNotEmpty())
        }
        // The boolean selects terms (true) or privacy (false); the two text clicks below follow
        // the same convention for moveTerms.
        autoDisposable(view.privacyLayoutClick, view.scopeProvider).subscribe {
            view.changePrivacyTerms(false)
        }
        autoDisposable(view.termsLayoutClick, view.scopeProvider).subscribe {
            view.changePrivacyTerms(true)
        }
        autoDisposable(view.termsTextClick, view.scopeProvider).subscribe {
            view.moveTerms(true)
        }
        autoDisposable(view.privacyTextClick, view.scopeProvider).subscribe {
            view.moveTerms(false)
        }
        autoDisposable(view.topClick, view.scopeProvider).subscribe {
            view.onBackPressed()
        }
    }

}
