package com.meldavel.zumostep

import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import java.time.DayOfWeek
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.flow.first

/**
 * Persists the most recent week and today's step totals in Preferences DataStore so
 * the widget can render from the cached values. Also keeps the widget's sync status.
 *
 * A cache without the `rolling` rows still yields a snapshot, with a null rolling window.
 */
object WidgetStepCache {
    private val todayKey = longPreferencesKey("widget_today_steps")
    private val weekKey = longPreferencesKey("widget_week_steps")
    private val timestampKey = longPreferencesKey("widget_steps_timestamp")
    private val zoneKey = stringPreferencesKey("widget_steps_zone")
    private val daysKey = stringPreferencesKey("widget_daily_steps")
    private val goalKey = longPreferencesKey("widget_goal_at_read")

    private val rollingKey = stringPreferencesKey("widget_rolling_steps")
    private val rollingDateKey = stringPreferencesKey("widget_rolling_date")

    private val statusKey = stringPreferencesKey("widget_sync_status")

    /** `System.currentTimeMillis()` of the last [setStatus] write, for the LOADING staleness guard. */
    private val statusTimeKey = longPreferencesKey("widget_sync_status_time")

    /**
     * Overwrites the cache with a fresh snapshot. [dailyGoal] is stored as read.
     */
    fun put(prefs: MutablePreferences, snapshot: StepSnapshot, dailyGoal: Long) {
        // currentDayIndex must lie in 0..6. An index outside dailySteps throws before anything is
        // written.
        prefs[todayKey] = snapshot.week.dailySteps[snapshot.week.currentDayIndex]
        prefs[weekKey] = snapshot.week.totalSteps
        prefs[daysKey] = snapshot.week.dailySteps.joinToString(",")
        prefs[timestampKey] = snapshot.sampledAt.toEpochMilli()
        prefs[zoneKey] = snapshot.zoneId
        prefs[goalKey] = dailyGoal
        // A null rolling window leaves the previous rolling payload intact.
        val rolling = snapshot.rolling
        if (rolling != null) {
            prefs[rollingKey] = rolling.dailySteps.joinToString(",")
            prefs[rollingDateKey] = rolling.today.toString()
        }
        // An explicit LOADING is kept; any other status collapses to IDLE.
        if (prefs[statusKey] != WidgetSyncStatus.LOADING.name) {
            prefs[statusKey] = WidgetSyncStatus.IDLE.name
        }
    }

    /**
     * The goal stored alongside the last cached reading, or null if it is absent.
     */
    fun goalAtRead(prefs: Preferences): Long? = prefs[goalKey]

    fun snapshot(prefs: Preferences): StepSnapshot? {
        return runCatching {
            // These returns leave snapshot() itself with null, because runCatching is inline.
            val sampledAtMillis = prefs[timestampKey] ?: return null
            val zoneId = prefs[zoneKey] ?: return null
            val dailyString = prefs[daysKey] ?: return null
            // A non-numeric entry throws here, and runCatching turns that into a null snapshot.
            val dailyList = dailyString.split(",").map { it.toLong() }
            if (dailyList.size != 7) return null

            val sampledAt = Instant.ofEpochMilli(sampledAtMillis)
            // An unknown stored zone id also throws here and yields null.
            val today = sampledAt.atZone(ZoneId.of(zoneId)).toLocalDate()

            // Only a rolling payload anchored on [sampledAt]'s local date is used.
            val rolling = prefs[rollingKey]
                ?.split(",")
                ?.map { it.toLong() }
                ?.takeIf { prefs[rollingDateKey] == today.toString() && it.size == 7 }
                ?.let { days -> RollingStepData(today = today, dailySteps = days) }

            // Monday is index 0 and Sunday is index 6. For example, a Wednesday has dayOfWeek
            // value 3, giving index 2.
            StepSnapshot(
                week = WeekData(dailySteps = dailyList, currentDayIndex = today.dayOfWeek.value - 1),
                sampledAt = sampledAt,
                zoneId = zoneId,
                rolling = rolling,
            )
        }.getOrNull()
    }

    suspend fun read(context: Context): WidgetSteps {
        val prefs = context.dataStore.data.first()
        return read(prefs, Instant.now(), ZoneId.systemDefault())
    }

    @Suppress("ReturnCount", "ComplexCondition")
    fun read(
        prefs: Preferences,
        now: Instant = Instant.now(),
        zone: ZoneId = ZoneId.systemDefault(),
    ): WidgetSteps {
        // Without a timestamp, every field is null even if the other keys are present.
        val timestampMillis = prefs[timestampKey] ?: return WidgetSteps(null, null, null)
        val sampledAt = Instant.ofEpochMilli(timestampMillis)

        // Both dates use the caller's zone; a different stored zone is handled by sameSourceZone.
        val sampledDate = sampledAt.atZone(zone).toLocalDate()
        val nowDate = now.atZone(zone).toLocalDate()
        // A change of the stored zone invalidates the cached totals the same way a day change does.
        val sameSourceZone = prefs[zoneKey] == zone.id

        // Today: only if the cached reading was taken on the same calendar day
        // and in the same zone as now; otherwise null.
        val today = if (sameSourceZone && sampledDate == nowDate) {
            prefs[todayKey]
        } else {
            null
        }

        // Whole current week: only if the cache sample date is on or before now's
        // date, in the same local week (same Monday) and in the same zone as now.
        val isSameWeek = !sampledDate.isAfter(nowDate) &&
            sampledDate.with(DayOfWeek.MONDAY) == nowDate.with(DayOfWeek.MONDAY)
        // A sample taken on a Sunday and read on the next Monday has different Mondays, so the
        // week total is dropped.
        val week = if (sameSourceZone && isSameWeek) prefs[weekKey] else null

        // ts is returned even when today and week were dropped as out of date.
        return WidgetSteps(today = today, week = week, timestamp = timestampMillis)
    }

    suspend fun setStatus(context: Context, status: WidgetSyncStatus) {
        context.dataStore.edit {
            it[statusKey] = status.name
            // Every status write refreshes the stamp that the LOADING staleness check reads.
            it[statusTimeKey] = System.currentTimeMillis()
        }
    }

    /**
     * Resets a persisted sync status to IDLE when it is present and neither IDLE nor
     * LOADING. Requests a widget update only when a value was actually changed.
     */
    suspend fun clearError(context: Context) {
        var cleared = false
        context.dataStore.edit {
            val current = it[statusKey]
            if (current != null && current != WidgetSyncStatus.IDLE.name && current != WidgetSyncStatus.LOADING.name) {
                it[statusKey] = WidgetSyncStatus.IDLE.name
                cleared = true
            }
        }
        // Wake the widget only when a status was actually cleared.
        if (cleared) {
            // This runs after edit() has returned, so the update sees the IDLE value already
            // stored.
            ZumoStepWidgetProvider.requestUpdate(context)
        }
    }

    fun status(prefs: Preferences): WidgetSyncStatus {
        // A missing or unrecognised name makes valueOf throw, and the status defaults to IDLE.
        val status = runCatching { WidgetSyncStatus.valueOf(prefs[statusKey] ?: "") }
            .getOrDefault(WidgetSyncStatus.IDLE)
        // A LOADING stamp older than 120 s, or one dated in the future, is treated as
        // stale and reported as IDLE.
        if (status == WidgetSyncStatus.LOADING) {
            val statusTime = prefs[statusTimeKey] ?: 0L
            // A missing stamp counts as 0, so the difference is huge and LOADING falls back to
            // IDLE. A negative difference means a stamp in the future. For example, a stamp 30 s
            // old gives 30_000, so LOADING stands.
            if (System.currentTimeMillis() - statusTime !in 0L..120_000L) return WidgetSyncStatus.IDLE
        }
        return status
    }
}
