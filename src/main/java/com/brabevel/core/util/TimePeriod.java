package com.brabevel.core.util;

/**
 * Enumeration of time periods.
 */
public enum TimePeriod {

    /**
     * Declared from longest to shortest, so ordinal() and values() follow that order.
     */
    YEAR,
    MONTH,
    WEEK,
    DAY,
    HOUR,
    MINUTE,
    SECOND
}
