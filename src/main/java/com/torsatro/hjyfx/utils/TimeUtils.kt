package com.torsatro.hjyfx.utils

import java.util.Calendar
import java.util.TimeZone

object TimeUtils {

    /**
     * Whether the two times, in milliseconds, fall on the same calendar day in zone.
     */
    fun isSameDay(t1: Long, t2: Long, zone: TimeZone): Boolean {
        val c1 = Calendar.getInstance(zone).apply { timeInMillis = t1 }
        val c2 = Calendar.getInstance(zone).apply { timeInMillis = t2 }
        // Both fields are compared, because the same day of year in two different years is not the
        // same day.
        return c1.get(Calendar.YEAR) == c2.get(Calendar.YEAR) &&
            c1.get(Calendar.DAY_OF_YEAR) == c2.get(Calendar.DAY_OF_YEAR)
    }
}
