package com.meldavel.zumostep

import android.content.Context
import android.os.PowerManager
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.records.StepsRecord
import androidx.health.connect.client.request.AggregateRequest
import androidx.health.connect.client.time.TimeRangeFilter
import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Cached step source backed by Health Connect aggregates. Data is read on demand
 * and kept per day and per week in memory; nothing here is persisted.
 *
 * [sampledAt] is the end of every aggregate that covers "today".
 */
class HealthStepSource(
    private val context: Context,
    private val sampledAt: Instant,
    private val zone: ZoneId
) {
    private val client = HealthConnectClient.getOrCreate(context)
    private val today = sampledAt.atZone(zone).toLocalDate()
    private val days = mutableMapOf<LocalDate, Long>()
    private val weeks = mutableMapOf<LocalDate, Long>()

    /**
     * The lock lives in the companion object, so reads from every instance are serialized
     * together. The screen check runs only after the lock is held, so a read that waited behind
     * another is checked when it actually starts.
     */
    private suspend fun aggregate(start: Instant, end: Instant): Long = queries.withLock {
        if (!context.getSystemService(PowerManager::class.java).isInteractive) {
            throw ScreenNotInteractiveException()
        }

        client
            .aggregate(
                AggregateRequest(
                    metrics = setOf(StepsRecord.COUNT_TOTAL),
                    timeRangeFilter = TimeRangeFilter.between(start, end)
                )
            )
            .get(StepsRecord.COUNT_TOTAL) ?: 0
    }

    suspend fun day(date: LocalDate): Long {
        days[date]?.let { return it }
        // Future dates return 0 without a query and are not cached.
        if (date > today) return 0L

        // Today ends at sampledAt rather than midnight, and the cached value keeps that cut-off
        // for this instance's life.
        val end = if (date == today) sampledAt else date.plusDays(1).atStartOfDay(zone).toInstant()
        return aggregate(date.atStartOfDay(zone).toInstant(), end).also { days[date] = it }
    }

    /** Steps from the Monday of [date]'s week through [date], ending at [sampledAt] for today. */
    suspend fun weekUpTo(date: LocalDate): Long {
        weeks[date]?.let { return it }
        // For a Sunday this moves back six days to the Monday of the same week.
        val start = date.with(DayOfWeek.MONDAY).atStartOfDay(zone).toInstant()
        val end = if (date == today) sampledAt else date.plusDays(1).atStartOfDay(zone).toInstant()
        return aggregate(start, end).also { weeks[date] = it }
    }

    /** Mon–Sun of the current week. Future days are 0 without a query. */
    suspend fun week(): WeekData {
        val monday = today.with(DayOfWeek.MONDAY)
        val steps = (0..6).map { day(monday.plusDays(it.toLong())) }
        // ISO day values run Monday=1 to Sunday=7, so the index is 0 to 6.
        return WeekData(steps, currentDayIndex = today.dayOfWeek.value - 1)
    }

    /** The rolling overview, read through the day cache. */
    suspend fun rolling(): RollingStepData =
        loadRollingStepData(today, ::day)

    private companion object {
        // Serializes every Health Connect read made through this class.
        val queries = Mutex()
    }
}
