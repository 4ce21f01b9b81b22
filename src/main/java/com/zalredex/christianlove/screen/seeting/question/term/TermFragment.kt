/*
 * Shows the terms of service and the privacy policy as two tabs over a ViewPager, with tab and
 * page kept in step both ways. onViewCreated builds the tabs and starts a TermPresenter. That
 * presenter stores each fetched text in tos or privacy and then calls success. The pager gets its
 * adapter only when both texts are present, and currentTab chooses which page opens.
 */
package com.zalredex.christianlove.screen.seeting.question.term

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.viewpager.widget.ViewPager

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.screen.seeting.question.term.adapter.TermPagerAdapter
import com.google.android.material.tabs.TabLayout

class TermFragment : BaseFragment(), TermContract.View {
    override var privacy: String = ""
    override var tos: String = ""

    companion object {
        private var instance: TermFragment? = null

        /**
         * One shared fragment until onDestroy clears it, so currentTab and the fetched texts apply
         * to whichever host shows it.
         */
        fun newInstance(): TermFragment =
            instance ?: TermFragment().also { instance = it }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_term, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Tab 0 is the terms and tab 1 the privacy policy, matching the indexes currentTab uses.
        requireView().findViewById<TabLayout>(R.id.term_tab).apply {
            addTab(this.newTab().setText("이용약관"))
            addTab(this.newTab().setText("개인정보취급방침"))
        }

        // Tapping a tab moves the pager to the page with the same index.
        requireView().findViewById<TabLayout>(R.id.term_tab).addOnTabSelectedListener(object :
            TabLayout.OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                requireView().findViewById<ViewPager>(R.id.term_viewpager).currentItem = tab.position
            }

            override fun onTabUnselected(tab: TabLayout.Tab) {
            }

            override fun onTabReselected(tab: TabLayout.Tab) {
            }
        })

        // Swiping the pager moves the tab indicator, closing the loop with the tab listener above.
        requireView().findViewById<ViewPager>(R.id.term_viewpager).addOnPageChangeListener(
            TabLayout.TabLayoutOnPageChangeListener(
                requireView().findViewById(R.id.term_tab)
            )
        )


        // The presenter is not stored; its requests live on through the view's scopeProvider.
        TermPresenter(this)
            .start()
    }

    /** The page asked for; success selects it again once the pager has its pages. */
    private var tab = 0

    /**
     * Needs the view to exist, since requireView throws before onCreateView has returned one.
     */
    fun currentTab(isTerms: Boolean){
        tab = if (isTerms) 0 else 1
        requireView().findViewById<ViewPager>(R.id.term_viewpager).currentItem = tab
    }

    override fun success() {
        // Only build the pager once both texts have arrived
        if (tos.isNotEmpty() && privacy.isNotEmpty()) {
            requireView().findViewById<ViewPager>(R.id.term_viewpager).adapter = TermPagerAdapter(tos, privacy)
            requireView().findViewById<ViewPager>(R.id.term_viewpager).currentItem = tab
        }
    }
}
