/*
 * Turns setting-screen clicks into actions: start() wires each click stream of the view, bound to
 * the view's scope, to a handler. Most clicks only ask the view to show a sub-screen of a given
 * type, while logout and secession clicks are handed back to the view itself. The alarm switch
 * calls the push-setting API and reports the new state to the view once the server accepts it.
 * HTTP failures show the server's error data in a dialog; other failures are only logged.
 */
package com.zalredex.christianlove.screen.seeting.main

import androidx.core.content.edit
import androidx.lifecycle.Lifecycle
import com.zalredex.christianlove.base.ChristianApplication
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import com.zalredex.christianlove.utils.sharedPreferences
import io.reactivex.android.schedulers.AndroidSchedulers
import retrofit2.HttpException

class SettingMainPresenter(private val view: SettingMainContract.View) : SettingMainContract.Presenter {
    /**
     * isCheck is the switch state before the tap, so the request asks for the opposite: a checked
     * switch sends updatePush(false) and, on success, view.alarmChange(false). If the call fails,
     * the view's alarm state is left unchanged.
     */
    override fun alarmChange(isCheck: Boolean) {
        christianloveApi.updatePush(!isCheck)
            .autoDisposable(view.scopeProvider)
            .subscribe({
                view.alarmChange(!isCheck)
            }, {
                if (it is HttpException) {
                    view.errorApiDialog(it.getError().data)
                }
                it.printStackTrace()
            })
    }

    /**
     * The stored token is cleared only after the server accepts the logout; if the call fails, the
     * token stays in preferences. The call is not bound to the view's scope, since the screen is
     * finished right after it starts; an error is shown only while the screen is still there.
     */
    override fun logout(){
        christianloveApi.logout(view.token)
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({
                // Clear the stored auth token
                val preferences = ChristianApplication.context?.sharedPreferences()
                preferences?.edit {
                    putString("Authorization", "")
                }
            }, {
                if (it is HttpException && view.scopeProvider.peekLifecycle() != Lifecycle.Event.ON_DESTROY) {
                    view.errorApiDialog(it.getError().data)
                }
                it.printStackTrace()
            })

    }

    override fun start() {
        viewEvent()
    }

    /**
     * Each call adds one more subscription per stream, so running it twice would handle every
     * click twice; all of them end with the view's scope.
     */
    override fun viewEvent() {
        view.alarmCheckClick.autoDisposable(view.scopeProvider).subscribe {
            alarmChange(view.alarmCheck)
        }
        view.notifyClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveFragment(SettingMainContract.View.Type.NOTIFY)
        }
        view.questionClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveFragment(SettingMainContract.View.Type.QUESTION)
        }
        view.profileClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveFragment(SettingMainContract.View.Type.PROFILE)
        }
        view.pwEditClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveFragment(SettingMainContract.View.Type.PW)
        }
        view.friendClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveFragment(SettingMainContract.View.Type.FRIEND)
        }
        view.termsClick.autoDisposable(view.scopeProvider).subscribe {
            view.moveFragment(SettingMainContract.View.Type.TERM)
        }
        // The presenter's own logout() is not called here; the click goes to the view.
        view.logoutClick.autoDisposable(view.scopeProvider).subscribe {
            view.logout()
        }
        view.secessionClick.autoDisposable(view.scopeProvider).subscribe {
            view.secession()
        }
    }
}
