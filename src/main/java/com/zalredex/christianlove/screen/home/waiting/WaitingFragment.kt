/*
 * Runs the waiting screen for a signed-in member, showing either an info view or a pending layout
 * with photo and rotating button text. settingResume reads UserData.member and picks
 * changeFirstView for approved members or changeView for the rest. The presenter built in
 * onViewCreated turns the two throttled button clicks into calls to mainClick and moveTimeLine.
 * The two fade animations are fields reused across calls and chained through listeners, each
 * starting the other until the info view is visible. changeFirstView stops that chain.
 */
package com.zalredex.christianlove.screen.home.waiting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.home.HomeContract
import com.zalredex.christianlove.screen.home.HomeFragment
import com.zalredex.christianlove.screen.main.MainContract
import com.zalredex.christianlove.screen.seeting.SettingContract
import com.zalredex.christianlove.utils.getPinkSpan
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.sharedPreferences
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable
import kotlinx.android.synthetic.main.fragment_waiting.*

class WaitingFragment : BaseFragment(), WaitingContract.View {
    companion object {
        private var instance: WaitingFragment? = null
        fun newInstance(): WaitingFragment {
            // Only one fragment is created while its screen lives; later calls return that same
            // object even after its view has been destroyed.
            instance = if (instance == null) {
                WaitingFragment()
            } else {
                instance
            }
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    // Fades the button text out over 1000 ms after a 3000 ms delay. With onAni fading back in over
    // 1000 ms, each text stays on screen for about 5 seconds per cycle.
    private val offAni = AlphaAnimation(1f, 0f).apply {
        duration = 1000
        startOffset = 3000
    }
    private val onAni = AlphaAnimation(0f, 1f).apply {
        duration = 1000
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_waiting, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new presenter is made each time the view is created, and its click subscriptions end
        // with the view's scope provider.
        WaitingPresenter(this).start()
        context?.let { context ->
            waiting_info_txt_3.text.toString().let { txt ->
                val startIndex = txt.indexOf("신고")
                val endIndex = txt.indexOf("신고") + 2
                waiting_info_txt_3.text = context.getPinkSpan(
                    txt,
                    listOf(
                        Pair(startIndex, endIndex)
                    )
                )
            }
            waiting_info_txt_4.text.toString().let { txt ->
                val startIndex = txt.indexOf("오늘도 주님을 위해 기도합니다. 버튼")
                // The added 20 is the exact character count of the searched phrase, spaces and
                // period included, so the pink span covers the whole phrase.
                val endIndex = txt.indexOf("오늘도 주님을 위해 기도합니다. 버튼") + 20
                waiting_info_txt_4.text = context.getPinkSpan(
                    txt,
                    listOf(
                        Pair(startIndex, endIndex)
                    )
                )
            }
        }
    }

    // mainClick opens the profile settings only while this is false.
    private var isExamination = false
    override fun settingResume() {
        super.settingResume()
        // If there is no member, neither view is set up here.
        UserData.member?.let { member ->
            if (member.isApproved) {
                changeFirstView()
            } else {
                changeView()
            }
        }
    }

    override fun getMainClick(): Observable<Unit> = throttleClicks(waiting_main_btn)
    override fun getInfoClick(): Observable<Unit> = throttleClicks(waiting_info_btn)

    // Shows the pending layout. The stored photo is loaded, or the heart logo if there is none,
    // and the frame is shown only when there is no photo. A member with no profile who was not
    // denied gets a fixed profile-writing label. Denied members and members with a profile get the
    // rotating text instead.
    override fun changeView() {
        waiting_info_group.visibility = View.VISIBLE
        waiting_info_view.visibility = View.GONE
        UserData.member?.let { member ->
            if (!member.hasProfile) {
                if (member.photo.isNullOrEmpty()) {
                    waiting_img.imageLoad(R.drawable.ic_logo_heart)
                } else {
                    waiting_img.imageLoad(member.photo)
                }
                waiting_frame.visibility =
                    if (member.photo.isNullOrEmpty()) View.VISIBLE else View.GONE
                if (member.isApproveDenied) {
                    textAnimation()
                } else waiting_main_btn.text = "프로필 작성"
            } else {
                if (member.photo.isNullOrEmpty()) {
                    waiting_img.imageLoad(R.drawable.ic_logo_heart)
                } else {
                    waiting_img.imageLoad(member.photo)
                }
                waiting_frame.visibility =
                    if (member.photo.isNullOrEmpty()) View.VISIBLE else View.GONE
                textAnimation()
            }
            // Returning here skips the finish below, so the activity closes only when there is no
            // member.
            return
        }
        activity?.finish()
    }

    // Stores true in shared preferences under the member id as a string before switching. If the
    // parent is not a HomeFragment, only the flag is saved.
    override fun moveTimeLine() {
        context?.let { context ->
            UserData.member?.id?.let {
                val preferences = context.sharedPreferences()
                val editor = preferences.edit()
                editor.putBoolean(it.toString(), true)
                editor.apply()
            }
        }
        (parentFragment as? HomeFragment)?.moveFragment(HomeContract.View.Type.TIMELINE)
    }

    override fun changeFirstView() {
        // The animation listeners check the info view's visibility, so any callback that still
        // fires hides the button instead of restarting the chain.
        offAni.cancel()
        onAni.cancel()
        waiting_main_btn.clearAnimation()
        waiting_main_btn.visibility = View.GONE
        waiting_info_group.visibility = View.GONE
        waiting_info_view.visibility = View.VISIBLE
    }

    // Alternates the main button text with fade out/in animations until the info view is shown.
    private fun textAnimation() {
        // Each call starts again on the first text, captured in fresh listener closures that
        // replace the ones left on the shared animations. Trace: the first text fades out, the
        // index flips to false, the second text fades in, and the next fade-out flips it back to
        // the first.
        var rotateIndex = true
        val rotateTexts = listOf("심사 중입니다. (1~2일 정도 소요됩니다.)", "프로필 사진 정보를 정확히 올려주셔야 승인됩니다.")
        waiting_main_btn.text = rotateTexts[if (rotateIndex) 0 else 1]
        waiting_main_btn.startAnimation(offAni)
        offAni.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (waiting_info_view.visibility == View.VISIBLE){
                    waiting_main_btn.visibility = View.GONE
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                rotateIndex = !rotateIndex
                if (waiting_info_view.visibility != View.VISIBLE) {
                    waiting_main_btn.startAnimation(onAni)
                }else{
                    waiting_main_btn.visibility = View.GONE
                }
                // The text swaps only after the fade-out ends, while the button is invisible.
                waiting_main_btn.text = rotateTexts[if (rotateIndex) 0 else 1]
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
        onAni.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation) {
                if (waiting_info_view.visibility == View.VISIBLE){
                    waiting_main_btn.visibility = View.GONE
                }
            }

            override fun onAnimationEnd(animation: Animation) {
                if (waiting_info_view.visibility != View.VISIBLE) {
                    waiting_main_btn.startAnimation(offAni)
                }else{
                    waiting_main_btn.visibility = View.GONE
                }
            }

            override fun onAnimationRepeat(animation: Animation) {

            }
        })
    }

    override fun mainClick() {
        if (!isExamination) {
            // The profile page is selected before the main screen moves to settings, so settings
            // opens on it.
            mainActivity.changeSettingView(SettingContract.View.Type.PROFILE)
            mainActivity.moveFragment(MainContract.View.Type.SETTING)
        }
    }

}
