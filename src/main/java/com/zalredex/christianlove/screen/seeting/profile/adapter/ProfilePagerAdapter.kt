/*
 * Feeds a two-page profile pager and builds a new fragment for each page when it is needed;
 * getCount limits positions to 0 and 1.
 */
package com.zalredex.christianlove.screen.seeting.profile.adapter

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentStatePagerAdapter

import com.zalredex.christianlove.screen.seeting.profile.photo.PhotoFragment
import com.zalredex.christianlove.screen.seeting.profile.register.RegisterFragment

/**
 * Only the visible page gets resumed.
 */
class ProfilePagerAdapter(fm: FragmentManager) : FragmentStatePagerAdapter(fm, BEHAVIOR_RESUME_ONLY_CURRENT_FRAGMENT) {

    override fun getItem(position: Int): Fragment {
        // Only position 0 shows photos; every other position, which here is just 1, gets a
        // RegisterFragment.
        return if (position == 0) PhotoFragment()
        else RegisterFragment()
    }

    override fun getCount(): Int {
        return 2
    }
}
