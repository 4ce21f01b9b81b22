/*
 * Shows the profile registration screen as two tabs over a ViewPager. Selecting a tab moves the
 * pager, and swiping the pager moves the tab selection. The pages come from ProfilePagerAdapter
 * and live in this fragment's child fragment manager. newInstance hands out one stored instance
 * until onDestroy clears it.
 */
package com.zalredex.christianlove.screen.seeting.profile

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.viewpager.widget.ViewPager
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.screen.main.MainActivity
import com.zalredex.christianlove.screen.seeting.profile.adapter.ProfilePagerAdapter
import com.google.android.material.tabs.TabLayout

class ProfileRegisterFragment : BaseFragment() {

	override fun onCreateView(
		inflater: LayoutInflater, container: ViewGroup?,
		savedInstanceState: Bundle?
	): View {
		return inflater.inflate(R.layout.fragment_profile, container, false)
	}

	override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
		super.onViewCreated(view, savedInstanceState)
		// The cast throws ClassCastException if this fragment is hosted by any activity other than
		// MainActivity.
		mainActivity = activity as MainActivity

		view.findViewById<TabLayout>(R.id.profile_tab).run {
			// The tabs are added in this order so that their positions 0 and 1 line up with the
			// pager pages that onTabSelected picks.
			addTab(newTab().setText("사진등록"))
			addTab(newTab().setText("프로필 등록"))
		}

		requireView().findViewById<TabLayout>(R.id.profile_tab).run {
			addOnTabSelectedListener(object : TabLayout.OnTabSelectedListener {
				override fun onTabSelected(tab: TabLayout.Tab) {
					// The tab's position is used as the page index, so tabs and pages must stay in
					// the same order.
					requireView().findViewById<ViewPager>(R.id.profile_viewpager).currentItem =
						tab.position
				}

				override fun onTabUnselected(tab: TabLayout.Tab) {

				}

				override fun onTabReselected(tab: TabLayout.Tab) {

				}
			})
		}

		requireView().findViewById<ViewPager>(R.id.profile_viewpager).run {
			// This listener keeps the tab selection in step when the user swipes between pages.
			addOnPageChangeListener(
				TabLayout.TabLayoutOnPageChangeListener(
					requireView().findViewById(
						R.id.profile_tab
					)
				)
			)
			// childFragmentManager makes the pages belong to this fragment rather than to the
			// activity.
			adapter = ProfilePagerAdapter(childFragmentManager)
		}
	}

	companion object {
		private var instance: ProfileRegisterFragment? = null

		// Reuses a single shared fragment instance
		fun newInstance(): ProfileRegisterFragment {
			// The first call creates the fragment and stores it; later calls return that same
			// object.
			return instance ?: ProfileRegisterFragment().apply { instance = this }
		}
	}

	/** The shared instance ends with the screen that holds it; the next host gets a new one. */
	override fun onDestroy() {
		super.onDestroy()
		instance = null
	}
}
