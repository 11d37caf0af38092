/*
 * Formats durations in English. A duration in seconds is split greedily into years, months, weeks,
 * days, hours, minutes and seconds. Each part becomes a NamedTimeUnit, which renders itself as a
 * count plus a unit label. The companion joins the positive parts with commas, or returns only the
 * first positive part when the largest-only option is set.
 */
package com.brabevel

import com.brabevel.core.util.TimePeriod

data class NamedTimeUnit(
    val numberOfUnits: Long,
    val unitType: TimePeriod,
) {
    /**
     * Zero counts are treated as absent, so they never appear in the joined text.
     */
    fun isPositive() = numberOfUnits > 0L

    /**
     * Calendar units switch to their singular form only when the count is exactly 1. Hours,
     * minutes and seconds use fixed abbreviations whatever the count, for example "2 h".
     */
    fun toDisplayString(): String =
        "$numberOfUnits " + when (unitType) {
            TimePeriod.YEAR -> if (numberOfUnits == 1L) "year" else "years"
            TimePeriod.MONTH -> if (numberOfUnits == 1L) "month" else "months"
            TimePeriod.WEEK -> if (numberOfUnits == 1L) "week" else "weeks"
            TimePeriod.DAY -> if (numberOfUnits == 1L) "day" else "days"
            TimePeriod.HOUR -> "h"
            TimePeriod.MINUTE -> "min"
            TimePeriod.SECOND -> "sec"
        }

    /**
     * format widens its Int input to Long and delegates, so both entry points give the same
     * result.
     */
    companion object {
        /**
         * Formats a duration in seconds; roundResult keeps only its largest unit.
         */
        fun format(value: Int, roundResult: Boolean): String = formatDuration(value.toLong(), roundResult)

        /***
         * English specific duration formatter
         */
        fun formatDuration(timeInSeconds: Long, isLargestOnly: Boolean): String {
            // Negative values also land here, so the decomposition below only ever sees at least
            // 60 seconds.
            if (timeInSeconds < 60) {
                return "less than 1 minute"
            }

            val timeInMillis: Long = timeInSeconds * 1000L

            val MILLIS_IN_SECOND = 1000L
            val MILLIS_IN_MINUTE: Long = 60 * MILLIS_IN_SECOND
            val MILLIS_IN_HOUR: Long = 60 * MILLIS_IN_MINUTE
            val MILLIS_IN_DAY: Long = 24 * MILLIS_IN_HOUR
            val MILLIS_IN_WEEK: Long = 7 * MILLIS_IN_DAY
            // A month is a fixed 30 days and a year a fixed 365 days, so calendar lengths and leap
            // years are ignored.
            val MILLIS_IN_MONTH: Long = 30 * MILLIS_IN_DAY
            val MILLIS_IN_YEAR: Long = 365 * MILLIS_IN_DAY

            var millis: Long = timeInMillis

            // Each step keeps the remainder for the next smaller unit. For example, 90061 s splits
            // into 1 day, 1 hour, 1 minute and 1 second, giving "1 day, 1 h, 1 min, 1 sec".
            val years: Long = millis / MILLIS_IN_YEAR
            millis %= MILLIS_IN_YEAR

            val months: Long = millis / MILLIS_IN_MONTH
            millis %= MILLIS_IN_MONTH

            val weeks: Long = millis / MILLIS_IN_WEEK
            millis %= MILLIS_IN_WEEK

            val days: Long = millis / MILLIS_IN_DAY
            millis %= MILLIS_IN_DAY

            val hours: Long = millis / MILLIS_IN_HOUR
            millis %= MILLIS_IN_HOUR

            val minutes: Long = millis / MILLIS_IN_MINUTE
            millis %= MILLIS_IN_MINUTE

            val seconds: Long = millis / MILLIS_IN_SECOND

            var largestUnit: NamedTimeUnit? = null
            var result = ""

            val units = listOf(
                NamedTimeUnit(years, TimePeriod.YEAR),
                NamedTimeUnit(months, TimePeriod.MONTH),
                NamedTimeUnit(weeks, TimePeriod.WEEK),
                NamedTimeUnit(days, TimePeriod.DAY),
                NamedTimeUnit(hours, TimePeriod.HOUR),
                NamedTimeUnit(minutes, TimePeriod.MINUTE),
                NamedTimeUnit(seconds, TimePeriod.SECOND)
            )

            // The list runs from largest to smallest unit, so the first positive entry becomes
            // largestUnit.
            for (unit in units) {
                if (unit.isPositive()) {
                    if (largestUnit == null) {
                        largestUnit = unit
                    }

                    result = if (result.isEmpty()) {
                        unit.toDisplayString()
                    } else {
                        "$result, ${unit.toDisplayString()}"
                    }
                }
            }

            // With at least 60 seconds, some unit of a minute or larger is always positive. In
            // practice, then, the null check only satisfies the nullable type, and 90061 s with
            // isLargestOnly gives "1 day".
            return if (isLargestOnly && largestUnit != null) {
                largestUnit.toDisplayString()
            } else {
                result
            }
        }
    }
}
