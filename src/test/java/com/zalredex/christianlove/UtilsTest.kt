package com.zalredex.christianlove

import com.zalredex.christianlove.utils.getAge
import com.zalredex.christianlove.utils.getTomorrowLunchTime
import java.util.Calendar
import org.junit.Assert.assertEquals
import org.junit.Test

/** The time and age rules the timeline (job 8) and the profile screens (job 9) rest on. */
class UtilsTest {

    @Test
    fun nextIntroductionIsAtTheComingOneMinutePastNoon() {
        val now = Calendar.getInstance()
        val next = Calendar.getInstance().apply { timeInMillis = getTomorrowLunchTime() }
        // Before noon it is today, from noon on it is tomorrow.
        val day = (now.clone() as Calendar).apply { if (get(Calendar.HOUR_OF_DAY) >= 12) add(Calendar.DAY_OF_MONTH, 1) }
        assertEquals(day[Calendar.YEAR], next[Calendar.YEAR])
        assertEquals(day[Calendar.DAY_OF_YEAR], next[Calendar.DAY_OF_YEAR])
        // The next introduction is at exactly 12:01:00.
        assertEquals(listOf(12, 1, 0), listOf(next[Calendar.HOUR_OF_DAY], next[Calendar.MINUTE], next[Calendar.SECOND]))
    }

    @Test
    fun ageCountsTheBirthYearAsOne() {
        val year = Calendar.getInstance()[Calendar.YEAR]
        // The result is the same on any day of the year: only the year difference plus one counts,
        // so being born this year gives 1.
        assertEquals("${year - 1995 + 1}", getAge("19950505"))
    }
}
