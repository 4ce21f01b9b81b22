/*
 * Validates the three password fields and, if they pass, sends the change request, reporting the
 * outcome back to the view. start wires done clicks to changePassword and cancel clicks to
 * dismiss. Both subscriptions and the request are bound to the view's scopeProvider through
 * autoDisposable.
 */
package com.zalredex.christianlove.screen.dialog.pwchange

import com.zalredex.christianlove.R
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError

import retrofit2.HttpException

class PasswordChangePresenter(private val view: PasswordContract.View) :
    PasswordContract.Presenter {

    override fun changePassword() {
        val currentPw = view.currentPw
        val newPw = view.newPw
        val newOkPw = view.newOkPw

        // Checks run in order and only the first failure is shown; e.g. current "a", new "b",
        // confirm "c" gives the not-equal message, while an empty new field is reported before any
        // comparison.
        when {
            currentPw.isEmpty() -> {
                view.emptyErrorDialog(R.string.str_pw_change_current_empty)
            }
            newPw.isEmpty() -> {
                view.emptyErrorDialog(R.string.str_pw_change_new_empty)
            }
            newOkPw.isEmpty() -> {
                view.emptyErrorDialog(R.string.str_pw_change_newok_empty)
            }
            newPw != newOkPw -> {
                view.emptyErrorDialog(R.string.str_pw_change_new_not_equal)
            }
            else -> {
                autoDisposable(christianloveApi.changePassword(currentPw, newPw),view.scopeProvider)
                    .subscribe({
                        view.success()
                    },{ e ->
                        if (e is HttpException)
                            view.errorApiDialog(e.getError().data)

                        e.printStackTrace()
                    })
            }
        }
    }

    override fun viewEvent() {
        autoDisposable(view.doneClick,view.scopeProvider).subscribe({
            changePassword()
        })

        autoDisposable(view.cancelClick,view.scopeProvider).subscribe({
            view.dismiss()
        })
    }

    override fun start() {
        viewEvent()
    }


}
