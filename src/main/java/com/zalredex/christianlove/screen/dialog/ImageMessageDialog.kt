/*
 * Shows a dialog that cannot be cancelled, with a message and the photo of a user from
 * ChristianDialogHub.DialogUserData, and two ways to close it. Both button subscriptions are made
 * in onViewCreated and tied to scopeProvider. One button only closes the dialog, and the other
 * runs the caller's action first and then closes it.
 */
package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.screen.dialog.hub.ChristianDialogHub
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.imageLoad
import com.zalredex.christianlove.utils.throttleClicks

class ImageMessageDialog(
    private val message: String,
    private val user: ChristianDialogHub.DialogUserData,
    private val action : () -> Unit = {}
) : BaseFragmentDialog() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View = inflater.inflate(R.layout.dialog_image_msg, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Back presses and taps outside are ignored, so only the two buttons below can close the
        // dialog.
        setCancelable(false)

        requireView().findViewById<AppCompatTextView>(R.id.dialog_image_message_txt).text = message

        requireView().findViewById<AppCompatImageView>(R.id.dialog_image_message_image).imageLoad(user.photo)

        requireView().findViewById<AppCompatTextView>(R.id.dialog_image_message_btn).apply {
            throttleClicks().autoDisposable(scopeProvider).subscribe {
                dismiss()
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.dialog_image_message_profile).apply {
            throttleClicks().autoDisposable(scopeProvider).subscribe {
                // The action runs before dismiss, while the dialog is still attached; with the
                // default empty lambda this button acts like the close button.
                action.invoke()
                dismiss()
            }
        }
    }
}
