/*
 * Validates the profile form held by the view and saves it. When every value already matches the
 * cached UserData.member, the network call is skipped. Otherwise all seven fields are posted as
 * strings, and the cached member is replaced with the server's response. viewEvent routes each of
 * the six layout clicks to an info dialog of the matching kind, and the register click to
 * registerProfile. Every subscription is tied to view.scopeProvider.
 */
package com.zalredex.christianlove.screen.seeting.profile.register

import com.zalredex.christianlove.R
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.christianloveApi
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.getError
import retrofit2.HttpException

class RegisterPresenter(private val view: RegisterContract.View)
    : RegisterContract.Presenter {

    override fun registerProfile() {
        // registerEmpty returns true only when no field is missing, so a false result stops here
        // after its dialog has been shown.
        if(!registerEmpty()) return
        UserData.member.let {
            // The elvis operator binds tighter than ==, so a missing member or field compares
            // false against an Int. That is never equal, and the save goes ahead. Example: with no
            // cached member, the church test is null == "Grace", which is false.
            if(it?.attended == view.currentChurch &&
                it?.location?: false == view.currentArea &&
                it?.alcohol?: false == view.currentDrinking &&
                it?.cigarette?: false == view.currentSmoking &&
                it?.personality?: false == view.currentPersonality &&
                it?.bloodtype?: false == view.currentBlood &&
                it?.height?: false == view.currentTall){
                // No request is sent, and completeRegister(false) reports that nothing was edited.
                view.completeRegister(false); return
            }
        }

        // Every value is sent as a string, so the integer choices are converted with toString.
        with(hashMapOf<String, String>()){
            this["attended"] = view.currentChurch
            this["location"] = view.currentArea.toString()
            this["alcohol"] = view.currentDrinking.toString()
            this["cigarette"] = view.currentSmoking.toString()
            this["personality"] = view.currentPersonality.toString()
            this["bloodtype"] = view.currentBlood.toString()
            this["height"] = view.currentTall.toString()

            christianloveApi.settingProfile(this)
                .autoDisposable(view.scopeProvider)
                .subscribe(
                    {
                        // The whole cached member is replaced by the response, not just the seven
                        // edited fields.
                        UserData.member = it
                        view.completeRegister(true)
                    },
                    {
                        if(it is HttpException) view.errorApiDialog(it.getError().data)
                        it.printStackTrace()
                    }
                )
        }
    }

    /**
     * Checks the fields in a fixed order and reports only the first missing one. Example: church
     * "Grace" and area 0 picks str_empty_area, shows it and returns false, even if later fields
     * are also unset. -1 marks that no field was missing.
     */
    private fun registerEmpty() : Boolean{
        var emptyData = -1
        if(view.currentChurch.isEmpty()) emptyData = R.string.str_empty_church
        else if(view.currentArea <= 0) emptyData = R.string.str_empty_area
        else if(view.currentPersonality <= 0) emptyData = R.string.str_empty_personality
        else if(view.currentBlood <= 0) emptyData = R.string.str_empty_blood
        else if(view.currentTall <= 0) emptyData = R.string.str_empty_tall
        else if(view.currentSmoking <= 0) emptyData = R.string.str_empty_smoking
        else if(view.currentDrinking <= 0) emptyData = R.string.str_empty_drinking

        return if(emptyData != -1) { view.errorEmptyDialog(emptyData); false } else true
    }

    override fun start() {
        viewEvent()
    }

    override fun viewEvent() {
        view.areaLayoutClick.autoDisposable(view.scopeProvider)
            .subscribe { view.showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.AREA) }
        view.personalityLayoutClick.autoDisposable(view.scopeProvider)
            .subscribe { view.showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.PERSONALITY) }
        view.bloodLayoutClick.autoDisposable(view.scopeProvider)
            .subscribe { view.showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.BLOOD) }
        view.tallLayoutClick.autoDisposable(view.scopeProvider)
            .subscribe { view.showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.TALL) }
        view.smokingLayoutClick.autoDisposable(view.scopeProvider)
            .subscribe { view.showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.SMOKING) }
        view.drinkingLayoutClick.autoDisposable(view.scopeProvider)
            .subscribe { view.showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.DRINKING) }

        // Submitting runs the same validate, compare and save path as calling registerProfile
        // directly.
        view.registerClick.autoDisposable(view.scopeProvider).subscribe{ registerProfile() }
    }
}
