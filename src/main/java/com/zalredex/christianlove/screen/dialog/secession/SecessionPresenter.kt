/*
 * Sends the account-deletion request on each done click and closes the dialog on cancel, with each
 * subscription tied to the view's scopeProvider through autoDisposable.
 */
package com.zalredex.christianlove.screen.dialog.secession

import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError

import retrofit2.HttpException

class SecessionPresenter(private val view: SecessionContract.View) : SecessionContract.Presenter {
    override fun deleteUser() {
        autoDisposable(christianloveApi.deleteUser(),view.scopeProvider).subscribe({
            view.success()
        },{ e ->
            if (e is HttpException)
                view.errorApiDialog(e.getError().data)

            e.printStackTrace()
        })
    }

    override fun viewEvent() {
        autoDisposable(view.doneClick,view.scopeProvider).subscribe({
            deleteUser()
        })


        autoDisposable(view.cancelClick,view.scopeProvider).subscribe({
            view.dismiss()
        })

    }

    override fun start() {
        viewEvent()
    }
}
