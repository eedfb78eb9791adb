/*
 * Receives step snapshots and copies their week and rolling data into the home screen's Compose
 * state when they match the current clock and system time zone.
 */
package com.meldavel.zumostep

import androidx.compose.runtime.MutableState

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.flow.FlowCollector

internal class HomeSnapshotCollector(private val weekData: MutableState<WeekData>, private val rollingStepData: MutableState<RollingStepData>) : FlowCollector<StepSnapshot?> {
    override suspend fun emit(value: StepSnapshot?) {
        // Null snapshots are dropped, like stale ones, leaving both states as they were.
        if (value == null) return
        val now = Instant.now()
        val zone = ZoneId.systemDefault()
        // Ignore snapshots that are stale for the current time
        if (!snapshotIsCurrent(value, now, zone)) return

        weekData.value = value.week
        // With no rolling part, the week is still updated and the previous rolling value stays.
        val rolling = value.rolling ?: return
        rollingStepData.value = rolling
    }
}
