/*
 * Holds one week of daily step counts; totalSteps sums them on each access.
 */
package com.meldavel.zumostep

data class WeekData(
    val dailySteps: List<Long> = List(7) { 0L },
    val currentDayIndex: Int = 0,
) {
    val totalSteps: Long get() = dailySteps.sum()
}
