/*
 * Delegates to fetchStepsForDate and returns its step count for the given date.
 */
package com.meldavel.zumostep

import android.content.Context

import java.time.LocalDate

internal suspend fun observerStepsFetch(context: Context, date: LocalDate): Long = fetchStepsForDate(context, date)
