/*
 * Reads each of the seven window dates, oldest first, through the supplied reader.
 */
package com.meldavel.zumostep

import java.time.LocalDate

suspend fun loadRollingStepData(
    today: LocalDate,
    readSteps: suspend (LocalDate) -> Long
): RollingStepData {
    // The window's dates come from a throwaway instance.
    val shell = RollingStepData(today = today)
    return RollingStepData(
        today = today,
        dailySteps = shell.dates.map { date -> readSteps(date) }
    )
}
