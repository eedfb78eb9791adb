package com.meldavel.zumostep

import android.content.Context
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId

/**
 * One local day's steps from Health Connect; today counts up to now.
 */
internal suspend fun fetchStepsForDate(context: Context, date: LocalDate): Long =
    HealthStepSource(context, Instant.now(), ZoneId.systemDefault()).day(date)
