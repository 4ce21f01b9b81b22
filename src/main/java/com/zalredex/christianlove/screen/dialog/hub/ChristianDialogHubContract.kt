package com.zalredex.christianlove.screen.dialog.hub

import com.zalredex.christianlove.base.BasePresenter

/**
 * Contract for the hub dialog's presenter; each call is keyed by the partner's id or the user's
 * new nickname.
 */
interface ChristianDialogHubContract {
    interface Presenter : BasePresenter {
        fun getUserProfile(partnerId:Long)

        fun settingProfile(nickname:String)

        fun getPersonalChatting(partnerId:Long)
    }
}
