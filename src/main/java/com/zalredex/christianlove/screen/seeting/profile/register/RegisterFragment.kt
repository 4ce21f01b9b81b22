/*
 * Fills a profile form from `UserData.member`, lets the user pick six coded attributes through
 * dialogs, and reports the picks and the church text to `RegisterPresenter` through the
 * `RegisterContract.View` properties. Each pick is held in a `current*` field: -1 means unset, and
 * any other value is a 1-based position in the matching string array. Smoking is the exception,
 * stored as 2 for the first array entry and 1 for the second. Choosing a value in one dialog opens
 * the dialog for the next attribute that is still unset, in the order area, personality, blood
 * type, height, smoking, drinking. The presenter calls back into `showProfileInfoDialog`,
 * `errorEmptyDialog` and `completeRegister`.
 */
package com.zalredex.christianlove.screen.seeting.profile.register

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.LocationDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.dialog.TallDialog
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.main.MainContract
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable

/**
 * Every view lookup goes through `requireView()`, so the contract properties and callbacks only
 * work between `onViewCreated` and the destruction of the view.
 */
class RegisterFragment : BaseFragment(), RegisterContract.View {

    /**
     * Stays null until `onViewCreated` runs; after that the `!!` use is non-null.
     */
    private var presenter: RegisterPresenter? = null

    /**
     * -1 until chosen. Otherwise it holds a 1-based index, so the first entry of `locations_array`
     * is stored as 1.
     */
    override var currentArea = -1
    override var currentPersonality = -1
    override var currentBlood = -1
    /**
     * Holds the height value itself, not an index. It is also handed to `TallDialog` as its
     * starting value, which is -1 when unset.
     */
    override var currentTall = -1
    /**
     * 2 means the first entry of `smoking_array` and 1 the second, so 0 or -1 never stand for a
     * real choice.
     */
    override var currentSmoking = -1
    override var currentDrinking = -1

    /**
     * Read from the edit text on every access, so it reflects what the user has typed, not what
     * was loaded.
     */
    override val currentChurch get() = requireView().findViewById<AppCompatEditText>(R.id.register_church_edit).text.toString()

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View = inflater.inflate(R.layout.fragment_profile_register, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // `as` throws `ClassCastException` if the fragment is hosted by any other activity.
        mainActivity = activity as MainActivity
        presenter = RegisterPresenter(this)
        // The presenter is started before `settingProfile` copies the stored profile into the
        // fields and labels.
        presenter!!.start()
        settingProfile()
    }

    /**
     * Each access looks up the row again and builds a new throttled stream, so reading the
     * property twice gives two separate observables.
     */
    override val areaLayoutClick: Observable<Unit> get() = requireView().findViewById<LinearLayout>(R.id.register_area_layout).throttleClicks()

    override val personalityLayoutClick: Observable<Unit> get() = requireView().findViewById<LinearLayout>(R.id.register_personality_layout).throttleClicks()

    override val bloodLayoutClick: Observable<Unit> get() = requireView().findViewById<LinearLayout>(R.id.register_blood_layout).throttleClicks()

    override val tallLayoutClick: Observable<Unit> get() = requireView().findViewById<LinearLayout>(R.id.register_tall_layout).throttleClicks()

    override val smokingLayoutClick: Observable<Unit> get() = requireView().findViewById<LinearLayout>(R.id.register_smoking_layout).throttleClicks()

    override val drinkingLayoutClick: Observable<Unit> get() = requireView().findViewById<LinearLayout>(R.id.register_drinking_layout).throttleClicks()

    override val registerClick: Observable<Unit> get() = requireView().findViewById<AppCompatButton>(R.id.register_btn).throttleClicks()

    private fun settingProfile() {

        // With no member, every `current*` field stays -1 and the labels keep their layout text.
        UserData.member?.let { member ->

            member.attended?.let {
                // Any non-null `attended` is written here; the block at 120 writes it again only
                // when it is non-empty.
                requireView().findViewById<AppCompatEditText>(R.id.register_church_edit).setText(it.toString())
            }

            //지역
            member.location?.let {
                // Codes of 0 or below count as unset. Code n shows array entry n-1, so location 3
                // shows the third area name.
                if (it > 0) {
                    // The colour change marks the row as filled, the same way the dialog callbacks
                    // do.
                    requireView().findViewById<AppCompatTextView>(R.id.register_area_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                    requireView().findViewById<AppCompatTextView>(R.id.register_area_txt).text = resources.getStringArray(R.array.locations_array)[it-1]
                    currentArea = it
                }
            }
            //성격
            member.personality?.let {
                if (it > 0) {
                    requireView().findViewById<AppCompatTextView>(R.id.register_personality_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                    requireView().findViewById<AppCompatTextView>(R.id.register_personality_txt).text = resources.getStringArray(R.array.personalities_array)[it-1]
                    currentPersonality = it
                }
            }
            //혈액형
            member.bloodtype?.let {
                if (it > 0) {
                    requireView().findViewById<AppCompatTextView>(R.id.register_blood_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                    requireView().findViewById<AppCompatTextView>(R.id.register_blood_txt).text = resources.getStringArray(R.array.bloodType_array)[it-1]
                    currentBlood = it
                }
            }
            //키
            member.height?.let {
                if (it > 0) {
                    requireView().findViewById<AppCompatTextView>(R.id.register_tall_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                    // Shows the raw number only, while the height dialog callback adds the "cm"
                    // suffix.
                    requireView().findViewById<AppCompatTextView>(R.id.register_tall_txt).text = "$it"
                    currentTall = it
                }

            }
            //흡연
            member.cigarette?.let {
                if (it > 0) {
                    requireView().findViewById<AppCompatTextView>(R.id.register_smoking_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                    requireView().findViewById<AppCompatTextView>(R.id.register_smoking_txt).text = resources.getStringArray(R.array.smoking_array)[if(it == 2) 0 else 1]
                    currentSmoking = it
                }
            }
            //음주
            member.alcohol?.let {
                if (it > 0) {
                    requireView().findViewById<AppCompatTextView>(R.id.register_drinking_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                    requireView().findViewById<AppCompatTextView>(R.id.register_drinking_txt).text = resources.getStringArray(R.array.drinks_array)[it-1]
                    currentDrinking = it
                }
            }
            //attended
            member.attended?.let {
                if (it.isNotEmpty()) {
                    requireView().findViewById<AppCompatEditText>(R.id.register_church_edit).setText(member.attended.toString())
                }
            }
        }
    }

    /**
     * Each branch opens one dialog. Its callback updates the label, stores the code, and opens the
     * next attribute's dialog only if that attribute is still -1. A fresh profile therefore walks
     * through every dialog, while a filled profile opens just the one tapped.
     */
    override fun showProfileInfoDialog(type: RegisterContract.View.ProfileInfoClick) {

        when(type){
            RegisterContract.View.ProfileInfoClick.AREA -> {

                LocationDialog(getString(R.string.str_area),
                        resources.getStringArray(R.array.locations_array).toList(),
                        object: LocationDialog.CallBack{
                            override fun itemClick(data: String, index: Int) {
                                requireView().findViewById<AppCompatTextView>(R.id.register_area_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                                requireView().findViewById<AppCompatTextView>(R.id.register_area_txt).text = data

                                if (currentArea != (index + 1)){
                                    MessageDialog("변경된 지역은 다음 매칭 시간인 내일 낮 12시에 적용되어 매칭됩니다.").show(childFragmentManager,"")
                                }
                                currentArea = index + 1
                                // Continues the chain only while personality is unset; otherwise
                                // the flow stops here.
                                if(currentPersonality == -1)
                                    showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.PERSONALITY)
                            }
                        }
                ).show(childFragmentManager,"")
            }
            RegisterContract.View.ProfileInfoClick.PERSONALITY -> {

                SelectDialog(getString(R.string.str_personality),
                        resources.getStringArray(R.array.personalities_array).toList(),
                        object: SelectDialog.CallBack{
                            override fun itemClick(data: String, index: Int) {
                                requireView().findViewById<AppCompatTextView>(R.id.register_personality_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                                requireView().findViewById<AppCompatTextView>(R.id.register_personality_txt).text = data
                                // Index 0 is stored as 1, matching the `it-1` lookup in
                                // `settingProfile`.
                                currentPersonality = index + 1
                                if(currentBlood == -1)
                                    showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.BLOOD)
                            }
                        }
                ).show(childFragmentManager,"")
            }
            RegisterContract.View.ProfileInfoClick.BLOOD -> {

                SelectDialog(getString(R.string.str_bloodtype),
                        resources.getStringArray(R.array.bloodType_array).toList(),
                        object: SelectDialog.CallBack{
                            override fun itemClick(data: String, index: Int) {
                                requireView().findViewById<AppCompatTextView>(R.id.register_blood_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                                requireView().findViewById<AppCompatTextView>(R.id.register_blood_txt).text = data
                                currentBlood = index + 1
                                if(currentTall == -1)
                                    showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.TALL)
                            }
                        }
                ).show(childFragmentManager,"")
            }
            RegisterContract.View.ProfileInfoClick.TALL -> {

                // The second argument passes the current height into the dialog, -1 if none has
                // been chosen yet.
                TallDialog(object: TallDialog.CallBack{
                    override fun itemClick(data: String) {
                        requireView().findViewById<AppCompatTextView>(R.id.register_tall_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                        requireView().findViewById<AppCompatTextView>(R.id.register_tall_txt).text = "${data}cm"
                        // `toInt()` throws `NumberFormatException` if the dialog returns anything
                        // other than digits.
                        currentTall = data.toInt()
                        if(currentSmoking == -1)
                            showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.SMOKING)
                    }
                }, currentTall).show(childFragmentManager,"")

            }
            RegisterContract.View.ProfileInfoClick.SMOKING -> {

                SelectDialog(getString(R.string.str_smoking),
                        resources.getStringArray(R.array.smoking_array).toList(),
                        object: SelectDialog.CallBack{
                            override fun itemClick(data: String, index: Int) {
                                requireView().findViewById<AppCompatTextView>(R.id.register_smoking_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                                requireView().findViewById<AppCompatTextView>(R.id.register_smoking_txt).text = data
                                // The first entry (index 0) is stored as 2 and the second (index
                                // 1) as 1, e.g. picking the second item sets 1.
                                currentSmoking = if(index == 0) 2 else 1
                                if(currentDrinking == -1)
                                    showProfileInfoDialog(RegisterContract.View.ProfileInfoClick.DRINKING)
                            }
                        }
                ).show(childFragmentManager,"")
            }
            RegisterContract.View.ProfileInfoClick.DRINKING -> {

                SelectDialog(getString(R.string.str_drink),
                        resources.getStringArray(R.array.drinks_array).toList(),
                        object: SelectDialog.CallBack{
                            // Drinking is the last attribute in the chain, so this callback opens
                            // no further dialog.
                            override fun itemClick(data: String, index: Int) {
                                requireView().findViewById<AppCompatTextView>(R.id.register_drinking_txt).setTextColor(resources.getColor(android.R.color.tab_indicator_text))
                                requireView().findViewById<AppCompatTextView>(R.id.register_drinking_txt).text = data
                                currentDrinking = index + 1
                            }
                        }
                ).show(childFragmentManager,"")
            }
        }
    }

    /**
     * The lambda given to `MessageDialog` does nothing when `isEdit` is false, so only edits
     * change local state and navigate.
     */
    override fun completeRegister(isEdit: Boolean) {
        MessageDialog("프로필 변경시 관리자 재 승인 후 라운지 서비스 이용 이 가능합니다.", {
            if(isEdit) {
                // the edited profile waits for the administrator's approval again
                UserData.member = UserData.member?.copy(isProfileUpdated = true, isLoungeApproved = false, isApprovalWaiting = true)
                // Navigation happens inside the same callback, after the local member has been
                // updated.
                mainActivity.moveFragment(MainContract.View.Type.HOME)
            }
        }).show(childFragmentManager,"")
    }

    /**
     * `id` is a string resource id resolved with `getString`, so it must refer to a string
     * resource.
     */
    override fun errorEmptyDialog(id: Int){

        MessageDialog(getString(id)).show(childFragmentManager,"")
    }
}
