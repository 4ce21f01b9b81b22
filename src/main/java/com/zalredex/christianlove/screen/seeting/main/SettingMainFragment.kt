/*
 * Implements the settings main screen as a fragment nested inside SettingFragment. Its presenter
 * is created once the view exists. The fragment serves the presenter throttled click streams, the
 * alarm checkbox state and the stored push token, each read on demand from the view or from shared
 * preferences. The View methods navigate through the parent fragment, open the password, logout
 * and secession dialogs, or update the shared UserData member, and the companion caches one
 * instance until it is destroyed.
 */
package com.zalredex.christianlove.screen.seeting.main

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.TextView

import androidx.appcompat.widget.AppCompatCheckBox

import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragment
import com.zalredex.christianlove.data.UserData
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.pwchange.PasswordChangeDialog
import com.zalredex.christianlove.screen.dialog.secession.SecessionDialog
import com.zalredex.christianlove.screen.seeting.SettingContract
import com.zalredex.christianlove.screen.seeting.SettingFragment
import com.zalredex.christianlove.screen.signin.SigninActivity
import com.zalredex.christianlove.utils.sharedPreferences
import com.zalredex.christianlove.utils.throttleClicks

import io.reactivex.Observable

import kotlin.Unit

class SettingMainFragment : BaseFragment(), SettingMainContract.View {

    private lateinit var settingFragment: SettingFragment
    private lateinit var presenter: SettingMainPresenter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The fragment must be hosted as a child of SettingFragment, because any other parent, or
        // none, makes this cast throw.
        settingFragment = parentFragment as SettingFragment
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
            inflater.inflate(R.layout.fragment_setting_main, container, false)


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The presenter is created here rather than in onCreate because every click and state
        // property calls requireView(), which throws until onCreateView has returned a view.
        presenter = SettingMainPresenter(this).apply {
            start()
        }
        requireView().findViewById<AppCompatCheckBox>(R.id.setting_main_alarm_check).apply {
            // The box starts from the cached member's push flag, and with no member loaded it
            // starts unchecked.
            isChecked = UserData.member?.updatePush ?: false
        }

        requireView().findViewById<TextView>(R.id.setting_main_info).apply {
            // versionName is read from the app's own package info, and if context is null the
            // template prints null.
            text = "오픈소스 라이센스, 버전정보 ver ${context?.packageName?.let { context?.packageManager?.getPackageInfo(it, 0)?.versionName }}"
        }
    }

    /**
     * Each read builds a fresh throttled stream on the current view, so reading a property twice
     * gives two separate streams.
     */
    override val alarmCheckClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_alarm).throttleClicks()

    override val notifyClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_notify).throttleClicks()

    override val questionClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_questions).throttleClicks()

    override val profileClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_profile).throttleClicks()

    override val pwEditClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_pw).throttleClicks()

    override val friendClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_friend).throttleClicks()

    override val termsClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_terms).throttleClicks()

    override val logoutClick: Observable<Unit>
        get() = requireView().findViewById<LinearLayout>(R.id.setting_main_logout).throttleClicks()

    override val secessionClick: Observable<Unit>
        get() = requireView().findViewById<TextView>(R.id.setting_main_secession).throttleClicks()

    override val alarmCheck: Boolean
        get() = requireView().findViewById<AppCompatCheckBox>(R.id.setting_main_alarm_check).isChecked

    override val token: String
        get() = context?.sharedPreferences()?.getString("push_token", "") ?: ""

    override fun alarmChange(isCheck: Boolean) {
        // A null member stays null, so in that case only the checkbox and the dialog change.
        UserData.member = UserData.member?.copy(updatePush = isCheck)
        requireView().findViewById<AppCompatCheckBox>(R.id.setting_main_alarm_check).apply {
            isChecked = isCheck
        }
        // Confirms the new state with a message chosen by isCheck.
        MessageDialog(getString(if (isCheck) R.string.push_enabled else R.string.push_disabled)).show(childFragmentManager, "")
    }

    override fun moveFragment(type: SettingMainContract.View.Type) {
        // Every case but PW forwards to the parent's matching screen type, while PW opens the
        // password dialog over this screen instead.
        when (type) {
            SettingMainContract.View.Type.NOTIFY -> {
                settingFragment.moveFragment(SettingContract.View.Type.NOTIFY)
            }
            SettingMainContract.View.Type.QUESTION -> {
                settingFragment.moveFragment(SettingContract.View.Type.QUESTION)
            }
            SettingMainContract.View.Type.PROFILE -> {
                settingFragment.moveFragment(SettingContract.View.Type.PROFILE)
            }
            SettingMainContract.View.Type.PW -> {
                PasswordChangeDialog().show(childFragmentManager, "")
            }
            SettingMainContract.View.Type.FRIEND -> {
                settingFragment.moveFragment(SettingContract.View.Type.FRIEND)
            }
            SettingMainContract.View.Type.TERM -> {
                settingFragment.moveFragment(SettingContract.View.Type.TERM)
            }
        }
    }

    override fun secession() {

        // Two dialogs are chained here. Confirming the secession dialog shows a thank-you message,
        // and only that message's action logs out, opens sign-in and finishes the activity.
        context?.let { mContext ->
            SecessionDialog(action = {
                MessageDialog("지금까지 크리스천 소개팅 이용해주셔서 감사합니다.", {
                    // The steps follow the same order as logout(): presenter logout, then the
                    // sign-in screen, then finish, so going back from sign-in does not return to
                    // this activity.
                    presenter.logout()
                    mContext.startActivity(Intent(mContext, SigninActivity::class.java))
                    activity?.finish()
                }).show(childFragmentManager, "")
            }).show(childFragmentManager, "")
        }

    }

    override fun logout() {
        // Nothing happens without a context, and the logout steps run only from the confirmation
        // dialog's action.
        context?.let { mContext ->
            ActionDialog(mContext.getString(R.string.dialog_logout), {
                presenter.logout()
                mContext.startActivity(Intent(mContext, SigninActivity::class.java))
                activity?.finish()
            }).show(childFragmentManager, "")
        }
    }

    override fun terms() {
    }

    companion object {
        /**
         * A single shared instance is cached while its screen lives, so every call returns the
         * same fragment object.
         */
        private var instance: SettingMainFragment? = null
        fun newInstance(): SettingMainFragment {
            if (instance == null) instance = SettingMainFragment()
            return instance!!
        }

    }

    /** The shared instance ends with the screen that holds it; the next host gets a new one. */
    override fun onDestroy() {
        super.onDestroy()
        instance = null
    }
}
