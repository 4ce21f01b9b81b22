/*
 * Shows a birth-date picker with year, month and day number pickers, and reports the chosen values
 * to a CallBack on OK. Picking a year or month recomputes the day picker's upper bound, so the day
 * range follows month length and leap years. Cancel dismisses without calling back.
 */
package com.zalredex.christianlove.screen.dialog

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.zalredex.christianlove.R
import com.zalredex.christianlove.base.BaseFragmentDialog
import com.zalredex.christianlove.screen.view.EstickerNumberPicker
import com.zalredex.christianlove.utils.autoDisposable
import com.zalredex.christianlove.utils.throttleClicks
import kotlinx.android.synthetic.main.dialog_birth.*
import java.util.Calendar

class BirthDialog(private val callBack: CallBack) : BaseFragmentDialog(),
    EstickerNumberPicker.OnNumberPickListener {
    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(R.layout.dialog_birth, container) ?: throw NullPointerException()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The latest selectable year is 19 below the current year, and the year picker starts at
        // that value.
        val max = Calendar.getInstance().get(Calendar.YEAR) - 19
        year.max = max
        year.number  = max
        year.setOnNumberPickListener(this)
        month.setOnNumberPickListener(this)
        dialog_birth_cancel.throttleClicks().autoDisposable(scopeProvider).subscribe { dismiss() }
        dialog_birth_ok.throttleClicks().autoDisposable(scopeProvider).subscribe {
            callBack.onDatePick(
                year.number,
                month.number,
                day.number
            )
            dismiss()
        }
    }

    /**
     * Sets the day limit to 31 for the seven long months and 30 for the others. For February it is
     * 29 or 28 by the Gregorian leap rule, so 1900 (divisible by 100 but not 400) gives 28 and
     * 2000 (divisible by 400) gives 29.
     */
    private fun updateMaxDay() {
        when (month.number) {
            1, 3, 5, 10, 12, 7, 8 -> {
                day.max = 31
            }
            2 -> {
                val year = year.number
                day.max = if (year % 400 == 0 || year % 100 != 0 && year % 4 == 0) 29 else 28
            }
            else -> {
                day.max = 30
            }
        }
    }
    /**
     * Year and month share this listener, because a year change affects only February's length.
     */
    override fun onNumberPick(num: Int) {
        updateMaxDay()
    }
    interface CallBack {
        fun onDatePick(year: Int, month: Int, day: Int)
    }
}
