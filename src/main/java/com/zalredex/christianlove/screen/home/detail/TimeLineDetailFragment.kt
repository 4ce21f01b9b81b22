/*
 * Shows another member's profile on a detail screen and turns the viewer's heart, prayer,
 * friend-add and report actions into dialogs. onViewCreated creates and starts the presenter, and
 * each settingResume asks it to load the profile for `id`. initView and every dialog method read
 * `user`, so `user` must be assigned before they run. The click properties build Observables from
 * the current view for the presenter to consume. The presenter answers through the show/error
 * callbacks. The shared-instance field in the companion is cleared in onDestroy.
 */
package com.zalredex.christianlove.screen.home.detail

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.viewpager.widget.ViewPager

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.SelectDialog
import com.zalredex.christianlove.screen.home.detail.adapter.TimeLineDetailViewPagerAdapter
import com.zalredex.christianlove.screen.info.TimeLineInfoActivity
import com.zalredex.christianlove.screen.main.MainContract
import com.zalredex.christianlove.screen.store.StoreContract
import com.zalredex.christianlove.utils.getAge
import com.zalredex.christianlove.utils.throttleClicks
import com.google.android.material.tabs.TabLayout

import io.reactivex.Observable

/**
 * `id` selects the profile fetched on every resume, and `isNotAgain` is read once to seed
 * `isAgain`.
 */
class TimeLineDetailFragment(var id: Long = 0, var isNotAgain: Boolean = false) : BaseFragment(),
    TimeLineDetailContract.View {

    /**
     * This is lateinit, so reading it before it is assigned throws; every dialog method and
     * isOldUser depend on it.
     */
    lateinit override var user: User
    /**
     * This is evaluated only at construction, so assigning `isNotAgain` later leaves `isAgain`
     * unchanged.
     */
    override var isAgain: Boolean = !isNotAgain

    private lateinit var presenter: TimeLineDetailPresenter

    companion object {
        private var instance: TimeLineDetailFragment? = null
        /**
         * The arguments are used only when no instance is held: after newInstance(5), a call to
         * newInstance(9) before onDestroy returns the fragment with id 5.
         */
        fun newInstance(id: Long, isNotAgain: Boolean = false) = instance ?: TimeLineDetailFragment(id, isNotAgain).also { instance = it }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_timeline_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The presenter is assigned before the base call, so settingResume and any base-class step
        // that reaches `presenter` find it initialized.
        presenter = TimeLineDetailPresenter(this).apply { start() }
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onHiddenChanged(hidden: Boolean) {
        // Hiding collapses the info container, but showing again does not restore it; only a
        // completed initView sets it back to VISIBLE.
        if (hidden) {
            requireView().findViewById<LinearLayout>(R.id.fragment_info_view).visibility =
                View.GONE
        }
        super.onHiddenChanged(hidden)
    }

    override fun settingResume() {
        super.settingResume()
        // The profile is re-requested on every resume, so the screen reflects fresh data each time
        // it returns.
        presenter.getUserProfile(id)
    }

    override fun initView() {
        // With no photos this returns before any view is filled, so the container keeps its
        // previous visibility.
        if (user.photos.isNullOrEmpty()) return

        // A null or empty birth value falls back to the same unknown-age text; otherwise the age
        // from getAge gets the suffix.
        val age = user.birth?.let {
            if (it.isEmpty()) {
                "알수없음"
            } else {
                "${getAge(user.birth!!)}세"
            }
        } ?: kotlin.run {
            "알수없음"
        }

        val personalityArray = resources.getStringArray(R.array.personalities_array)
        // The profile codes are 1-based, and null counts as 1: personality 3 reads element 2 and
        // null reads element 0. A code of 0, or one above the array size, throws.
        val personalityString = personalityArray[(user.personality ?: 1) -1]

        val bloodTypeArray = resources.getStringArray(R.array.bloodType_array)
        val bloodTypeString = bloodTypeArray[(user.bloodtype ?: 1) -1]

        val drinkArray = resources.getStringArray(R.array.drinks_array)
        val drinkString = drinkArray[(user.alcohol ?: 1) -1]

        val heightString = "${user.height}cm"
        val smokingArray = resources.getStringArray(R.array.smoking_array)
        // Only a cigarette value of exactly 2 picks the first entry; any other value, including
        // null, picks the second.
        val smokingString = if (user.cigarette == 2) smokingArray[0] else smokingArray[1]

        requireView().findViewById<AppCompatTextView>(R.id.timeline_info_nick).text =
            "${user.nickname},$age"
        requireView().findViewById<AppCompatTextView>(R.id.timeline_info_church_txt).text =
            user.attended
        requireView().findViewById<AppCompatTextView>(R.id.timeline_info_bloodtype_txt).text =
            "${personalityString},${bloodTypeString}형"
        requireView().findViewById<AppCompatTextView>(R.id.timeline_info_tail_txt).text =
            heightString
        requireView().findViewById<AppCompatTextView>(R.id.timeline_info_smoking_txt).text =
            "${smokingString},${drinkString}"

        // The non-null assertion holds because the early return above has already rejected null or
        // empty photo lists.
        val adapter = TimeLineDetailViewPagerAdapter(user.photos!!)
        requireView().findViewById<ViewPager>(R.id.timeline_info_img).apply {
            setAdapter(adapter)
        }
        // With autoRefresh true, the TabLayout gets one tab per pager page, and these tabs act as
        // the page dots.
        requireView().findViewById<TabLayout>(R.id.timeline_info_dots)
            .setupWithViewPager(requireView().findViewById(R.id.timeline_info_img), true)
        // A single photo needs no page indicator, so the dots appear only for two or more photos.
        requireView().findViewById<TabLayout>(R.id.timeline_info_dots).visibility = if (user.photos!!.size > 1) View.VISIBLE else View.GONE

        // A null score draws zero selected hearts.
        changeRating(user.votedScore ?: 0)

        requireView().findViewById<LinearLayout>(R.id.fragment_info_view).visibility =
            View.VISIBLE
    }

    override fun showRatingDialog(number: Int) {
        val nickname = user.nickname
        // This replaces only the in-memory profile with the new score; the hearts are not redrawn
        // here.
        user = user.copy(votedScore = number)
        MessageDialog("${nickname}님에게 하트를 주었어요. 좋은 관계로 이어졌으면 좋겠습니다.").show(childFragmentManager, "")
    }

    override fun showPrayerDialog() {
        val nickname = user.nickname
        MessageDialog("${nickname}님을 위해 기도해 주셔서 감사합니다. 좋은 인연 만나시길 바랍니다. ^^").show(childFragmentManager, "")
    }

    override fun showTalkDialog() {
        val nickname = user.nickname

        // This mirrors the friend-add cost locally: 20 diamonds, plus one againCard for old users.
        // For example, 50 diamonds and 2 cards become 30 and 1. With no member loaded, nothing
        // changes.
        UserData.member?.let {
            if (isOldUser) UserData.member = it.copy(diamonds = it.diamonds - 20,
                againCard = it.againCard - 1)
            else UserData.member = it.copy(diamonds = it.diamonds - 20)
        }

        MessageDialog("${nickname}님을 친구 추가하셨습니다. 상대방이 친구 요청에 수락하시면 대화를 나누실 수 있습니다.").show(childFragmentManager, "")
    }

    override fun showAlreadyTalkDialog() {
        val nickname = user.nickname
        MessageDialog("이미 ${nickname}님을 친구 추가하셨습니다. 상대방이 친구 요청에 수락한 후 대화를 나누실 수 있습니다.").show(childFragmentManager, "")
    }

    override fun moveChatting() { }

    override fun changeRating(number: Int) {
        // A heart at 0-based index i is selected when i <= number - 1. So 3 selects hearts 1 to 3,
        // 0 selects none, and any value above 5 selects all five.
        listOf(
            requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_1),
            requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_2),
            requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_3),
            requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_4),
            requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_5)
        ).forEachIndexed { index, appCompatImageView ->
            appCompatImageView.isSelected = index <= (number - 1)
        }
    }

    override fun errorRating() {
        val nickname = user.nickname
        MessageDialog("${nickname}님에게 이미 하트를 주셨습니다. 하트 전달은 한 번만 가능합니다.").show(childFragmentManager, "")
    }

    override fun showReportDialog() {
        val items = resources.getStringArray(R.array.report_array).toList()
        // Only the chosen text is sent to presenter.report; the index is ignored.
        SelectDialog("신고하기", items, object : SelectDialog.CallBack {
            override fun itemClick(data: String, index: Int) {
                presenter.report(data)
            }
        }).show(childFragmentManager, "")
    }

    override fun successReport() {
        MessageDialog("정상적으로 신고가 접수되었습니다.").show(childFragmentManager, "")
    }

    /**
     * With no member loaded, both counts read 0, which the presenter sees as having no talents.
     */
    override val talkTalentCount: Int get() = UserData.member?.diamonds ?: 0
    override val againTalentCount: Int get() = UserData.member?.againCard ?: 0
    override val isOldUser: Boolean get() = user.isOld == 1

    override fun errorNeedTypeDialog(type: TimeLineDetailContract.View.Type, isPrayer: Boolean) {
        val nickname = user.nickname
        // Both branches of the exhaustive when below replace this initial value.
        var storeType: StoreContract.View.Type = StoreContract.View.Type.ACCEPT

        val message = when (type) {
            TimeLineDetailContract.View.Type.TALK -> {
                storeType = StoreContract.View.Type.TALK
                if (isPrayer) "${nickname} 형제님에게 기도하시기 위해선 대화달랜트가 필요합니다. 스토어에서 대화 달랜트를 구입 해 주세요."
                else "${nickname} 형제님에게 친구를 추가하시려면 20개의 대화 달랜트가 필요합니다. 스토어에서 대화 달랜트를 구입 해 주세요."
            }
            TimeLineDetailContract.View.Type.AGAIN -> {
                storeType = StoreContract.View.Type.AGAIN
                if (isPrayer) "24시간이 지난 형제에게 기도하시기 위해선 어게인 달랜트가 필요합니다."
                else "24시간이 지난 형제에게 친구추가 하시려면 어게인 달랜트가 필요합니다."
            }
        }

        // On confirm, a TimeLineInfoActivity host returns RESULT_OK with the store type under
        // "storeType" and finishes. Any other host, including a null activity, switches the main
        // activity to the store and passes the type to storeFragment.clickEvent.
        MessageDialog(message) {
            activity.let {
                if (it is TimeLineInfoActivity) {
                    it.setResult(Activity.RESULT_OK, Intent().putExtra("storeType", storeType))
                    it.finish()
                } else {
                    mainActivity.apply {
                        moveFragment(MainContract.View.Type.STORE) {
                            storeFragment.clickEvent(storeType)
                        }
                    }
                }
            }
        }.show(childFragmentManager, "")
    }

    /**
     * Each read builds a new throttled stream from the current view, so these properties are valid
     * only while the view exists.
     */
    override val prayerClick: Observable<Unit> get() = requireView().findViewById<AppCompatButton>(R.id.timeline_info_prayer).throttleClicks()
    override val talkClick: Observable<Unit> get() = requireView().findViewById<AppCompatButton>(R.id.timeline_info_talk).throttleClicks()

    override val heart1Click: Observable<Unit> get() = requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_1).throttleClicks()
    override val heart2Click: Observable<Unit> get() = requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_2).throttleClicks()
    override val heart3Click: Observable<Unit> get() = requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_3).throttleClicks()
    override val heart4Click: Observable<Unit> get() = requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_4).throttleClicks()
    override val heart5Click: Observable<Unit> get() = requireView().findViewById<AppCompatImageView>(R.id.timeline_info_heart_5).throttleClicks()

    override val reportClick: Observable<Unit> get() = requireView().findViewById<AppCompatButton>(R.id.timeline_report_btn).throttleClicks()

}
