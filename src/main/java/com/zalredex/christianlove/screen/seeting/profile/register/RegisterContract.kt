/*
 * Declares how the profile-registration screen and its presenter work together. The view supplies
 * click streams, the church text and six integer choices, and dialog callbacks. The presenter has
 * one operation, registerProfile.
 */
package com.zalredex.christianlove.screen.seeting.profile.register

import com.zalredex.christianlove.base.BasePresenter
import com.zalredex.christianlove.base.BaseView
import io.reactivex.Observable
import kotlin.Unit

interface RegisterContract {

    interface View : BaseView<BasePresenter> {
        val areaLayoutClick: Observable<Unit>
        val personalityLayoutClick: Observable<Unit>
        val bloodLayoutClick: Observable<Unit>
        val tallLayoutClick: Observable<Unit>
        val smokingLayoutClick: Observable<Unit>
        val drinkingLayoutClick: Observable<Unit>
        val registerClick: Observable<Unit>

        fun showProfileInfoDialog(type: ProfileInfoClick)
        fun errorEmptyDialog(id: Int)
        /**
         * isEdit is false when registerProfile found nothing changed and sent no request, and true
         * after the server saved the profile.
         */
        fun completeRegister(isEdit: Boolean)

        val currentChurch: String
        /**
         * RegisterPresenter treats any value of 0 or below in these six choices as not yet chosen.
         */
        var currentArea: Int
        var currentPersonality: Int
        var currentBlood: Int
        var currentTall: Int
        var currentSmoking: Int
        var currentDrinking: Int

        /**
         * Each value matches one of the six layout click streams above, one to one.
         */
        enum class ProfileInfoClick {
            AREA, PERSONALITY, BLOOD, TALL, SMOKING, DRINKING
        }
    }

    interface Presenter : BasePresenter {
        fun registerProfile()
    }
}
