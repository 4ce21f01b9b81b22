package com.zalredex.christianlove.base

import android.content.Context
import androidx.fragment.app.Fragment
import androidx.lifecycle.Lifecycle
import com.uber.autodispose.android.lifecycle.AndroidLifecycleScopeProvider
import com.zalredex.christianlove.screen.dialog.ActionDialog
import com.zalredex.christianlove.screen.dialog.MessageDialog
import com.zalredex.christianlove.screen.dialog.ProgressDialog
import com.zalredex.christianlove.screen.main.MainActivity

/**
 * settingResume refreshes a screen: it runs when the fragment is first shown, and its hosts call
 * it again each time they show the fragment once more.
 */
open class BaseFragment : Fragment(), BaseView<BasePresenter> {

    override val scopeProvider: AndroidLifecycleScopeProvider by lazy { AndroidLifecycleScopeProvider.from(this, Lifecycle.Event.ON_DESTROY) }

    /**
     * Set only when attached to MainActivity. Reading it under any other host throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mainActivity: MainActivity

    /**
     * One spinner per fragment instance, created with it.
     */
    val progressDialog = ProgressDialog()

    /**
     * Limits settingResume to once per view. Later resumes of the same view skip it.
     */
    private var isShown = false

    override fun onAttach(context: Context) {
        super.onAttach(context)
        // Other hosts leave mainActivity unset.
        if (context is MainActivity) mainActivity = context
    }

    override fun onResume() {
        super.onResume()
        if (!isShown) {
            isShown = true
            settingResume()
        }
    }

    /** A single instance added again to a new activity gets a new view, so it is shown anew. */
    override fun onDestroyView() {
        super.onDestroyView()
        isShown = false
    }

    open fun settingResume() {
    }

    /** Back on a tab's own screen asks to close the app; screens with pages of their own go back a page first. */
    open fun onBackPressed() {
        showFinishDialog()
    }

    fun showFinishDialog() {
        // Confirming finishes the host activity. The question is shown in this fragment's child
        // manager, so it goes with the fragment.
        ActionDialog("크리스천 소개팅 앱을 종료하시겠습니까?") { requireActivity().finish() }.show(childFragmentManager, "")
    }

    override fun errorApiDialog(message: String) {
        MessageDialog(message).show(childFragmentManager, "")
    }

    override fun messageDialog(message: String) {
        MessageDialog(message).show(childFragmentManager, "")
    }
}
