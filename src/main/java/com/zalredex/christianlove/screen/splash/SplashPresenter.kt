/*
 * Requests the signed-in user's profile and reports the outcome to the view. A success fills
 * UserData.member, and any error goes to fail().
 */
package com.zalredex.christianlove.screen.splash

import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable

class SplashPresenter(private val view: SplashContract.View) : SplashContract.Presenter {
    override fun start() {
    }

    override fun viewEvent() {
    }

    override fun getMyProfile() {
        christianloveApi.getMyProfile()
            .autoDisposable(view.scopeProvider)
            .subscribe({
                // The member must be set before success(), because success() reads its
                // access_token.
                UserData.member = it
                view.success()
            }, {
                view.fail()
                it.printStackTrace()
            })
    }
}
