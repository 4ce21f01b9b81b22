/*
 * Backs the dialog hub with three API calls. A profile lookup opens the timeline detail, a
 * nickname update replaces UserData.member, and a chat lookup opens the chat. Each subscription is
 * tied to the view's scope, so a reply that arrives after that screen is destroyed is dropped.
 */
package com.zalredex.christianlove.screen.dialog.hub

import com.zalredex.christianlove.base.BaseView
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import retrofit2.HttpException

/**
 * Runs the server calls behind the hub's dialogs on the current screen's scope and hands the result
 * back to the hub.
 */
class ChristianDialogHubPresenter(
    private val view: BaseView<*>,
    private val hub: ChristianDialogHub
) : ChristianDialogHubContract.Presenter {

    override fun start() {
    }

    override fun viewEvent() {
    }

    override fun getUserProfile(partnerId: Long) {
        christianloveApi.getUserProfile(partnerId)
            .autoDisposable(view.scopeProvider)
            .subscribe({ hub.moveTimelineDetail(it) }, ::onError)
    }

    override fun settingProfile(nickname: String) {
        christianloveApi.settingProfile(hashMapOf("nickname" to nickname))
            .autoDisposable(view.scopeProvider)
            .subscribe({ UserData.member = it }, ::onError)
    }

    override fun getPersonalChatting(partnerId: Long) {
        christianloveApi.getPersonalChatting(partnerId)
            .autoDisposable(view.scopeProvider)
            .subscribe({ hub.moveChat(it) }, ::onError)
    }

    /**
     * Only HTTP errors reach the user, as the data text of the parsed error body; any other
     * failure is only printed.
     */
    private fun onError(throwable: Throwable) {
        if (throwable is HttpException)
            view.errorApiDialog(getError(throwable).data)
        throwable.printStackTrace()
    }
}
