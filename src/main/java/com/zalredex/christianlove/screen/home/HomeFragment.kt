/*
 * Hosts the home screen and swaps one child container between the timeline, user detail and
 * waiting screens. Each settingResume picks timeline or waiting from the member's approval and a
 * stored flag. The top button also acts as a back button. moveFragment marks it selected only for
 * the detail, and the presenter sends clicks on a selected button to onBackPressed.
 */
package com.zalredex.christianlove.screen.home

import android.os.Bundle
import android.view.LayoutInflater
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatImageView

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.network.data.base.User
import com.zalredex.christianlove.screen.home.detail.TimeLineDetailFragment
import com.zalredex.christianlove.screen.home.timeline.TimeLineFragment
import com.zalredex.christianlove.screen.home.waiting.WaitingFragment
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.sharedPreferences
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable

class HomeFragment: BaseFragment(), HomeContract.View {
    companion object {
        private var instance: HomeFragment? = null
        /**
         * Returns one cached instance while its screen lives, so repeated calls reuse the same
         * fragment and its child state.
         */
        fun newInstance() = instance ?: HomeFragment().apply { instance = this }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
    override val topClick: Observable<Unit>
            get() = requireView().findViewById<AppCompatImageView>(R.id.home_top_btn).throttleClicks()

    /**
     * True only while the detail child is shown, because moveFragment sets it for TIMELINE_INFO
     * and clears it for every other type.
     */
    override val topSelected: Boolean
        get() = requireView().findViewById<AppCompatImageView>(R.id.home_top_btn).isSelected

    private var timeLineDetailFragment: TimeLineDetailFragment? = null

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_home, container, false)

    override fun onViewCreated(view: android.view.View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Each time the view is created, a new presenter subscribes to this view's clicks, bound
        // to the view's scope.
        HomePresenter(this).start()
    }

    override fun settingResume() {
        super.settingResume()
        initHome()
    }

    private fun initHome(){
        // The let block yields Unit from moveFragment, so finish runs only when there is no
        // member; if the id reads null, the method returns without moving.
        UserData.member?.let {
            val id = UserData.member?.id ?: return
            // The preference key is the member id as text: id 42 reads boolean key "42". An
            // approved member without that flag still gets WAITING.
            if(it.isApproved && context?.sharedPreferences()?.getBoolean(id.toString(), false) == true){
                moveFragment(HomeContract.View.Type.TIMELINE)
            } else {
                moveFragment(HomeContract.View.Type.WAITING)
            }
        } ?: activity?.finish()
    }

    override fun moveFragment(type: HomeContract.View.Type, action: () -> Unit) {
        if(type == HomeContract.View.Type.TIMELINE_INFO) {
            requireView().findViewById<AppCompatImageView>(R.id.home_top_btn).imageLoad(R.drawable.ic_back)
            requireView().findViewById<AppCompatImageView>(R.id.home_top_btn).isSelected = true
        }else {
            requireView().findViewById<AppCompatImageView>(R.id.home_top_btn).imageLoad(R.drawable.ic_logo_heart)
            requireView().findViewById<AppCompatImageView>(R.id.home_top_btn).isSelected = false
        }
        val transaction = childFragmentManager.beginTransaction()

        val fragment = when (type) {
            HomeContract.View.Type.TIMELINE -> TimeLineFragment.newInstance()
            HomeContract.View.Type.WAITING -> WaitingFragment.newInstance()
            // This asserts non-null, so setTimeLineDetail must have stored a detail fragment
            // before TIMELINE_INFO is requested.
            HomeContract.View.Type.TIMELINE_INFO -> timeLineDetailFragment!!
        }
        var isAdded = false
        // Every other child is hidden, and isAdded records whether the target is already a child.
        childFragmentManager.fragments.forEach {
            if(fragment != it) {
                transaction.hide(it)
            }else {
                isAdded = true
            }
        }

        // A child that is already present is refreshed through settingResume and shown, rather
        // than added a second time.
        if(isAdded && fragment.isAdded) {
            fragment.settingResume()
            transaction.show(fragment)
        } else {
            transaction.add(R.id.home_fragment_view, fragment)
        }

        // The commit is scheduled and allows state loss, so action below runs before the
        // transaction executes.
        transaction.commitAllowingStateLoss()

        action()
    }

    override fun onBackPressed() {
        // Only the visible child decides: leaving the detail returns to the timeline, and any
        // other visible child falls back to the base handling.
        childFragmentManager.fragments.forEach {
            if(it.isVisible){
                if(it is TimeLineDetailFragment) {
                    moveFragment(HomeContract.View.Type.TIMELINE)
                } else {
                    super.onBackPressed()
                }
            }
        }
    }


    fun setTimeLineDetail(user: User) {
        // An existing detail fragment is retargeted by setting its id; otherwise one is created
        // for this user.
        timeLineDetailFragment?.run {
            this.id = user.id.toLong()
        } ?: run {
            timeLineDetailFragment = TimeLineDetailFragment.newInstance(user.id.toLong())
        }
    }

}
