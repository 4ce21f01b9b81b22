/*
 * Hosts the question screen, where two tabs and an action button decide which child fragment is
 * shown inside question_fragment_view. A tab selection goes through selectedTab to moveFragment,
 * which sets the button's text and visibility, keeps isEdit in step and hides every other child
 * before showing or adding the target. QuestionPresenter listens to actionClick and calls back
 * into moveFragment or editSuccessClick, so isEdit is the state the two share. The read and edit
 * children are created once per view and reused, while the list and often children come from their
 * own newInstance calls.
 */
package com.zalredex.christianlove.screen.seeting.question

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.network.data.base.Question
import com.zalredex.christianlove.screen.seeting.SettingContract
import com.zalredex.christianlove.screen.seeting.SettingFragment
import com.zalredex.christianlove.screen.seeting.question.edit.QuestionEditFragment
import com.zalredex.christianlove.screen.seeting.question.list.QuestionListFragment
import com.zalredex.christianlove.screen.seeting.question.often.QuestionOftenFragment
import com.zalredex.christianlove.screen.seeting.question.read.QuestionReadFragment
import com.zalredex.christianlove.utils.throttleClicks
import com.google.android.material.tabs.TabLayout
import com.google.android.material.tabs.TabLayout.OnTabSelectedListener
import io.reactivex.Observable

class QuestionFragment : BaseFragment(), QuestionContract.View {

    companion object {
        /**
         * Holds the one instance that newInstance hands out; repeated calls return the same object
         * until onDestroy clears it.
         */
        private var instance: QuestionFragment? = null
        fun newInstance(): QuestionFragment {
            if(instance==null) { instance = QuestionFragment() }
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    private lateinit var tabSelectedListener: OnTabSelectedListener
    private lateinit var readFragment: QuestionReadFragment
    private lateinit var editFragment: QuestionEditFragment

    /**
     * Becomes true only after moveFragment(EDIT); OFTEN and LIST reset it, and READ leaves it
     * unchanged. The presenter reads it to choose between opening the editor and confirming the
     * edit.
     */
    override var isEdit = false

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        return inflater.inflate(R.layout.fragment_question, container, false)!!
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        view.findViewById<TabLayout>(R.id.question_tab).apply {
            addTab(view.findViewById<TabLayout>(R.id.question_tab).newTab().setText("자주묻는 질문"))
            addTab(view.findViewById<TabLayout>(R.id.question_tab).newTab().setText("문의사항"))
        }

        // Only a selection acts here; reselecting the current tab or leaving one does nothing.
        tabSelectedListener = object : OnTabSelectedListener {
            override fun onTabSelected(tab: TabLayout.Tab) {
                selectedTab(tab.position)
            }

            override fun onTabReselected(tab: TabLayout.Tab) {

            }

            override fun onTabUnselected(tab: TabLayout.Tab) {

            }
        }

        view.findViewById<TabLayout>(R.id.question_tab).apply {
            addOnTabSelectedListener(tabSelectedListener)
        }

        // The presenter subscribes to actionClick straight away, so this must run once the
        // fragment's view exists, as it does here.
        QuestionPresenter(this).start()

        // These are kept in fields so that READ and EDIT reuse the same objects; setReadQuestion
        // and editSuccessClick depend on them, and calling either before onViewCreated throws
        // UninitializedPropertyAccessException.
        readFragment = QuestionReadFragment.newInstance()
        editFragment = QuestionEditFragment.newInstance()


    }

    override fun onResume() {
        super.onResume()
        // Every resume returns to the first tab's OFTEN child and clears isEdit, whatever was
        // showing before.
        moveFragment(QuestionContract.View.Type.OFTEN)
    }

    /**
     * Each read builds a new throttled click stream from the current view's button, so the view
     * must exist when it is read.
     */
    override val actionClick: Observable<Unit>
        get() = view!!.findViewById<AppCompatTextView>(R.id.question_action_btn).throttleClicks()

    override fun editSuccessClick() {
        editFragment.successClick()
    }

    /**
     * Position 0 always shows OFTEN; position 1 shows EDIT when isEdit is true and LIST otherwise,
     * so selecting tab 1 with isEdit false shows LIST.
     */
    private fun selectedTab(position: Int) {
        view!!.findViewById<AppCompatTextView>(R.id.question_action_btn).visibility =
                if(position==0) View.GONE else View.VISIBLE

        if(position==0) {
            moveFragment(QuestionContract.View.Type.OFTEN)
        } else {
            moveFragment(if(isEdit) QuestionContract.View.Type.EDIT else QuestionContract.View.Type.LIST)
        }
    }

    override fun moveFragment(type: QuestionContract.View.Type) {
        // The button is hidden for READ and OFTEN and shown for LIST and EDIT, whose branches
        // below set its text.
        view!!.findViewById<AppCompatTextView>(R.id.question_action_btn).visibility =
                if(type==QuestionContract.View.Type.READ || type==QuestionContract.View.Type.OFTEN) View.GONE else View.VISIBLE

        val transaction = childFragmentManager.beginTransaction()
        val fragment: BaseFragment

        when (type) {
            QuestionContract.View.Type.OFTEN -> {
                view!!.findViewById<AppCompatTextView>(R.id.question_action_btn).text = "글쓰기"
                isEdit = false

                // Switch the tab without triggering selectedTab
                if(view!!.findViewById<TabLayout>(R.id.question_tab).selectedTabPosition==1) {
                    // If the listener stayed attached, selectTab would fire onTabSelected, and
                    // selectedTab would then start a second moveFragment inside this one.
                    view!!.findViewById<TabLayout>(R.id.question_tab).removeOnTabSelectedListener(tabSelectedListener)
                    view!!.findViewById<TabLayout>(R.id.question_tab).selectTab(view!!.findViewById<TabLayout>(R.id.question_tab).getTabAt(0))
                    view!!.findViewById<TabLayout>(R.id.question_tab).addOnTabSelectedListener(tabSelectedListener)
                }

                fragment = QuestionOftenFragment.newInstance()
            }

            QuestionContract.View.Type.LIST -> {
                view!!.findViewById<AppCompatTextView>(R.id.question_action_btn).text = "글쓰기"
                isEdit = false
                fragment = QuestionListFragment.newInstance()
            }

            // READ changes neither the button text nor isEdit, and it shows whatever question
            // setReadQuestion last supplied.
            QuestionContract.View.Type.READ -> {
                fragment = readFragment
            }

            QuestionContract.View.Type.EDIT -> {
                view!!.findViewById<AppCompatTextView>(R.id.question_action_btn).text = "확인"
                isEdit = true

                // Switch the tab without triggering selectedTab
                if(view!!.findViewById<TabLayout>(R.id.question_tab).selectedTabPosition==0) {
                    // The same detach, select and reattach sequence as in the OFTEN branch, here
                    // moving to the second tab.
                    view!!.findViewById<TabLayout>(R.id.question_tab).removeOnTabSelectedListener(tabSelectedListener)
                    view!!.findViewById<TabLayout>(R.id.question_tab).selectTab(view!!.findViewById<TabLayout>(R.id.question_tab).getTabAt(1))
                    view!!.findViewById<TabLayout>(R.id.question_tab).addOnTabSelectedListener(tabSelectedListener)
                }

                fragment = editFragment
            }
        }

        // Every other child is hidden so that only the target stays visible.
        for(f in childFragmentManager.fragments) {
            if(fragment!=f) transaction.hide(f)
        }

        // Hiding and showing do not move a fragment through its lifecycle again, so onResume is
        // called directly when an already added child is shown; a child that is not yet added goes
        // into the container and resumes normally.
        if(fragment.isAdded) {
            fragment.onResume()
            transaction.show(fragment)
        } else {
            transaction.add(R.id.question_fragment_view, fragment)
        }

        // commitAllowingStateLoss lets this run even after state has been saved, at the cost of
        // the change not surviving a state restore.
        transaction.commitAllowingStateLoss()
    }

    fun setReadQuestion(question: Question) {
        readFragment.question = question
    }

    override fun onBackPressed() {
        // Back moves one level up from the visible child: edit and read go to LIST, list goes to
        // OFTEN, and any other child returns the parent to MAIN, which requires the parent to be a
        // SettingFragment.
        for(f in childFragmentManager.fragments) {
            if(f.isVisible) {
                when(f) {
                    is QuestionEditFragment -> moveFragment(QuestionContract.View.Type.LIST)
                    is QuestionListFragment -> moveFragment(QuestionContract.View.Type.OFTEN)
                    is QuestionReadFragment -> moveFragment(QuestionContract.View.Type.LIST)
                    else -> (parentFragment as SettingFragment).moveFragment(SettingContract.View.Type.MAIN)
                }
            }
        }
    }

}
