/*
 * Lets the user pick a height on an EstickerNumberPicker and returns it to a CallBack as a String.
 * onViewCreated sets the picker's starting value from currentTall. The done button reads the
 * picker when it is clicked, so the reported value is whatever the user scrolled to.
 */
package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatTextView
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.screen.view.EstickerNumberPicker
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks

class TallDialog(
    private val callBack: CallBack,
    private val currentTall: Int = 160
) : BaseFragmentDialog() {

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.dialog_tall, container)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Both -1 and the default start the picker at 160; any other value, such as 175, is shown
        // as is.
        if(currentTall == -1) requireView().findViewById<EstickerNumberPicker>(R.id.dialog_tall_picker).number = 160
        else requireView().findViewById<EstickerNumberPicker>(R.id.dialog_tall_picker).number = currentTall

        requireView().findViewById<AppCompatTextView>(R.id.dialog_tall_done).apply {
            throttleClicks().autoDisposable(scopeProvider).subscribe {
                // The number is converted with toString, so 175 reaches itemClick as "175"; the
                // cancel button below closes without calling back.
                callBack.itemClick(requireView().findViewById<EstickerNumberPicker>(R.id.dialog_tall_picker).number.toString())
                dismiss()
            }
        }

        requireView().findViewById<AppCompatTextView>(R.id.dialog_tall_cancel).apply {
            throttleClicks().autoDisposable(scopeProvider).subscribe {
                dismiss()
            }
        }

    }

    interface CallBack {
        fun itemClick(data: String)
    }

}
