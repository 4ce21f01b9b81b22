package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ProgressBar
import com.zalredex.christianlove.base.BaseFragmentDialog

/**
 * A spinner shown while a screen waits for the store or the contacts.
 */
class ProgressDialog : BaseFragmentDialog() {

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        ProgressBar(inflater.context)

    /**
     * A dismiss before show or after removal is ignored, since there is no fragment manager to act
     * on.
     */
    override fun dismiss() {
        if (isAdded) super.dismiss()
    }
}
