/*
 * Cached week of step data with its sample time and zone; date is that local day.
 */
package com.meldavel.zumostep

import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

data class StepSnapshot(
    val week: WeekData,
    val sampledAt: Instant,
    val zoneId: String,
    val rolling: RollingStepData? = null,
) {
    val date: LocalDate
        get() = sampledAt.atZone(ZoneId.of(zoneId)).toLocalDate()
}
