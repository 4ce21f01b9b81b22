/*
 * Drives the sign-in screen. start subscribes to the view's three click streams: sign-in clicks
 * run the login call, while find and signup clicks go straight to the view's moveActivity. Each
 * subscription and network call is bound to the view's scopeProvider. On a failed call,
 * errorApiDialog shows the server's error data only for HTTP errors, and every failure prints its
 * stack trace.
 */
package com.zalredex.christianlove.screen.signin

import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import retrofit2.HttpException

class SigninPresenter(private val view: SigninContract.View) : SigninContract.Presenter {
    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
        view.signinClick.autoDisposable(view.scopeProvider).subscribe {
            signIn()
        }
        view.findClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveActivity(SigninContract.View.Type.FIND)
        }
        view.signupClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveActivity(SigninContract.View.Type.SIGNUP)
        }
    }

    override fun signIn() {
        // Credentials are read from the view at click time; an empty field is sent as an empty
        // string.
        val map = HashMap<String, String>().apply {
            put("email", view.email)
            put("password", view.password)
        }
        christianloveApi.login(map).autoDisposable(view.scopeProvider).subscribe({
            // The member must be stored before navigating, because the view's SIGNIN branch reads
            // its access_token.
            UserData.member = it
            view.moveActivity(SigninContract.View.Type.SIGNIN)
        }, {
            if (it is HttpException) {
                view.errorApiDialog(it.getError().data)
            }
            it.printStackTrace()
        })
    }

    override fun findUserEmail(phone: String) {
        christianloveApi.findUseremail(phone).autoDisposable(view.scopeProvider).subscribe({
            view.messageDialog("입력하신 휴대폰 번호로 이메일 주소를 전송하였습니다.")
        }, {
            if (it is HttpException) {
                view.errorApiDialog(it.getError().data)
            }
            it.printStackTrace()
        })
    }

    override fun findPassword(phone: String, email: String) {
        christianloveApi.findPassword(phone, email).autoDisposable(view.scopeProvider).subscribe({
            view.messageDialog("입력하신 휴대폰 번호로 비밀번호를 전송하였습니다.")
        }, {
            if (it is HttpException) {
                view.errorApiDialog(it.getError().data)
            }
            it.printStackTrace()
        })
    }
}
