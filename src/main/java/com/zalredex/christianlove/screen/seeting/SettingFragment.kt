/*
 * Hosts the settings screens as child fragments and switches among them with one transaction per
 * move. newInstance hands out one shared instance until it is destroyed. On view creation it
 * starts a SettingPresenter for the top button, and on settingResume it opens the pending newType,
 * or MAIN, then clears it. moveFragment marks the top button selected on every screen except MAIN,
 * hides the other children, removes any ProfileRegisterFragment, and shows or adds the target.
 * Back presses go to the visible child: QuestionFragment handles its own, other non-main screens
 * return to MAIN, and the main screen asks to finish.
 */
package com.zalredex.christianlove.screen.seeting

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.screen.seeting.friend.FriendPreventionFragment
import com.zalredex.christianlove.screen.seeting.main.SettingMainFragment
import com.zalredex.christianlove.screen.seeting.notify.NotifyFragment
import com.zalredex.christianlove.screen.seeting.profile.ProfileRegisterFragment
import com.zalredex.christianlove.screen.seeting.question.QuestionFragment
import com.zalredex.christianlove.screen.seeting.question.term.TermFragment
import com.zalredex.christianlove.utils.throttleClicks
import io.reactivex.Observable

class SettingFragment : BaseFragment(), SettingContract.View {

    companion object {
        private var instance: SettingFragment? = null
        fun newInstance(): SettingFragment {
            if (instance == null) {
                instance = SettingFragment()
            }
            return instance!!
        }
    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }

    /**
     * Set from outside before a resume to open a given screen. It is used once.
     */
    var newType: SettingContract.View.Type? = null

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        return inflater.inflate(R.layout.fragment_setting, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        SettingPresenter(this).start()
    }

    override fun settingResume() {
        super.settingResume()
        // For example, with newType set to NOTIFY the notify screen opens, and because newType is
        // then cleared, the next resume opens MAIN.
        moveFragment(newType ?: SettingContract.View.Type.MAIN)
        newType = null
    }

    /**
     * Needs the view to exist. Each read builds a new throttled stream from the button.
     */
    override val topClick: Observable<Unit>
        get() = view!!.findViewById<AppCompatImageView>(R.id.setting_top_btn).throttleClicks()
    override val topSelected: Boolean
        get() = view!!.findViewById<AppCompatImageView>(R.id.setting_top_btn).isSelected

    override fun moveFragment(type: SettingContract.View.Type) {
        with(view!!.findViewById<AppCompatImageView>(R.id.setting_top_btn)) {
            // The selected state is what topSelected reports and what makes a top-button click act
            // as back.
            isSelected = type != SettingContract.View.Type.MAIN
        }

        val tx = childFragmentManager.beginTransaction()
        val fragment: BaseFragment = when (type) {
            SettingContract.View.Type.MAIN -> SettingMainFragment.newInstance()
            // PROFILE is the only screen built fresh each time, so it is never isAdded and always
            // gets added anew; the one shown before is removed below.
            SettingContract.View.Type.PROFILE -> ProfileRegisterFragment()
            SettingContract.View.Type.NOTIFY -> NotifyFragment.newInstance()
            SettingContract.View.Type.QUESTION -> QuestionFragment.newInstance()
            SettingContract.View.Type.FRIEND -> FriendPreventionFragment.newInstance()
            SettingContract.View.Type.TERM -> TermFragment.newInstance()
        }

        // Every child other than the target is hidden, except a ProfileRegisterFragment, which is
        // removed so the next PROFILE visit starts from a new instance.
        for (it in childFragmentManager.fragments) {
            if (fragment != it) {
                if (it is ProfileRegisterFragment) tx.remove(it) else tx.hide(it)
            }
        }

        // Cached screens from newInstance stay added after the first visit. They are resumed and
        // shown instead of being added twice.
        if (fragment.isAdded) {
            fragment.settingResume()
            tx.show(fragment)
        } else {
            tx.add(R.id.setting_fragment_view, fragment)
        }

        // Lets the switch commit even after the state is saved, at the cost of the change possibly
        // not being restored.
        tx.commitAllowingStateLoss()
    }

    override fun onBackPressed() {
        // The target is picked by which child is visible. The main screen leads to the finish
        // dialog.
        childFragmentManager.fragments.forEach {
            if (it.isVisible) {
                if (it is QuestionFragment) it.onBackPressed()
                else if (it !is SettingMainFragment) moveFragment(SettingContract.View.Type.MAIN)
                else showFinishDialog()
            }
        }
    }
}
