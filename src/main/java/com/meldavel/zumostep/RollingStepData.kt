/*
 * Seven daily step counts paired with the dates ending today.
 */
package com.meldavel.zumostep

import java.time.LocalDate
import java.time.ZoneId

data class RollingStepData(
    val today: LocalDate = LocalDate.now(ZoneId.systemDefault()),
    val dailySteps: List<Long> = List(7) { 0L }
) {
    // Oldest first: if today is the 10th, the dates run from the 4th to the 10th.
    val dates: List<LocalDate> = (6 downTo 0).map { index ->
        today.minusDays(index.toLong())
    }
}
