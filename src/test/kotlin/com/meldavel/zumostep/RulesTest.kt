/*
 * Checks the progression, streak, level, week id, widget cache and refresh rules with fixed dates
 * and numbers that can be traced by hand. Progression runs go through one helper with a
 * 10,000-step goal, a Wednesday as today and step lookups built from maps. Cache cases write a
 * snapshot into in-memory preferences and read it back. RefreshFlight is driven with a gate so
 * that two callers overlap.
 */
package com.meldavel.zumostep

import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.mutablePreferencesOf
import androidx.datastore.preferences.core.stringPreferencesKey
import com.meldavel.zumostep.RewardEventType.DAILY_GOAL_REACHED
import com.meldavel.zumostep.RewardEventType.LEVEL_UP
import com.meldavel.zumostep.RewardEventType.STREAK_FREEZE_USED
import com.meldavel.zumostep.RewardEventType.WEEKLY_GOAL_REACHED
import com.meldavel.zumostep.StepRefreshTrigger.APP
import com.meldavel.zumostep.StepRefreshTrigger.MANUAL
import com.meldavel.zumostep.StepRefreshTrigger.PERIODIC
import com.meldavel.zumostep.SyncSkip.BACKGROUND_PERMISSION
import com.meldavel.zumostep.SyncSkip.NO_WIDGET
import com.meldavel.zumostep.SyncSkip.SCREEN_OFF
import com.meldavel.zumostep.SyncSkip.STEPS_PERMISSION
import com.meldavel.zumostep.SyncSkip.UNAVAILABLE
import com.meldavel.zumostep.SyncSkip.UNSUPPORTED
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.async
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.yield
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test

class RulesTest {
    private val today = LocalDate.parse("2025-01-08") // a Wednesday of 2025-W02

    /**
     * Missing days read as 0 steps, every week reads the same total, and each text is just its
     * resource id, so no resources are needed.
     */
    private fun progress(state: ProgressionState, todaySteps: Long, days: Map<String, Long> = emptyMap(), week: Long = 0) =
        runBlocking {
            calculateProgression(
                state, 10_000, today, todaySteps, week, { days[it.toString()] ?: 0 }, { week },
                ProgressionText { id, _ -> "$id" },
            )
        }

    @Test
    fun firstRunCountsTodaysSteps() {
        val (state, events) = progress(ProgressionState(), 12_345)
        // 12,345 steps make 12 XP with 345 carried over. The stored streak stays 0 through
        // yesterday, while the goal event already counts today as 1.
        assertEquals(
            listOf<Any>(12L, 345L, 0L, 1L, "2025-01-07", 70_000L, "2025-W02"),
            with(state) {
                listOf(totalEarnedXp, processedStepRemainder, currentStreak, bestStreak, lastEvaluatedStreakDate, activeWeekRewardTarget, activeWeekId)
            },
        )
        assertEquals(listOf(DAILY_GOAL_REACHED to 1L), events.map { it.type to it.currentStreak })
        // A last processed date after today is refused.
        assertThrows(IllegalArgumentException::class.java) { progress(ProgressionState(lastProcessedDate = "2025-01-09"), 0) }
    }

    @Test
    fun catchUpCarriesRemainderAndKeepsStreakWithFreezeOnly() {
        // Saturday was read at 4,000 steps; Sunday is missed; Monday and Tuesday reach the goal.
        val days = mapOf("2025-01-04" to 12_000L, "2025-01-05" to 2_500L, "2025-01-06" to 10_000L, "2025-01-07" to 10_000L)
        fun catchUp(freezes: Long) = progress(
            ProgressionState(
                processedStepRemainder = 700, lastProcessedDate = "2025-01-04", lastProcessedStepsToday = 4_000,
                currentStreak = 3, bestStreak = 3, streakFreezes = freezes, activeWeekId = "2025-W02",
            ),
            1_900, days,
        )
        // Saturday adds 12,000 − 4,000 = 8,000, then come 2,500, 10,000, 10,000 and today's 1,900.
        // With the 700 remainder that is 33,100 steps, so 33 XP with 100 left. The streak rises to
        // 4, holds on Sunday by spending the freeze, then goes to 5 and 6.
        val (kept, events) = catchUp(freezes = 1)
        assertEquals(
            listOf<Any>(33L, 100L, 1_900L, "2025-01-07", 6L, 6L, 0L),
            with(kept) {
                listOf(totalEarnedXp, processedStepRemainder, lastProcessedStepsToday, lastEvaluatedStreakDate, currentStreak, bestStreak, streakFreezes)
            },
        )
        assertEquals(listOf(STREAK_FREEZE_USED, DAILY_GOAL_REACHED), events.map { it.type })
        // Without a freeze, Sunday resets the streak: it runs 4, 0, 1, 2, which leaves the best at
        // 4.
        val reset = catchUp(freezes = 0).state
        assertEquals(listOf(2L, 4L), listOf(reset.currentStreak, reset.bestStreak))
    }

    @Test
    fun weeklyFreezeOncePerWeekCappedAtFour() {
        val (state, events) = progress(
            ProgressionState(lastProcessedDate = "2025-01-03", streakFreezes = 4, activeWeekId = "2025-W02"),
            0, week = 100_000,
        )
        // Catch-up from Friday of 2025-W01 meets the weekly goal in two weeks, yet freezes stay
        // capped at 4 and the awarded week is the current one.
        assertEquals(2, events.count { it.type == WEEKLY_GOAL_REACHED })
        assertEquals(4L to "2025-W02", state.streakFreezes to state.lastAwardedFreezeWeek)
    }

    @Test
    fun levelUpsGiveOneEventAndStopAtTen() {
        fun levels(xp: Long, steps: Long) =
            progress(ProgressionState(totalEarnedXp = xp, lastProcessedDate = "2025-01-08", activeWeekId = "2025-W02"), steps)
                .events.filter { it.type == LEVEL_UP }.map { it.currentLevel }
        // At 100 XP per level, 50 + 300 = 350 XP is level 4 and 899 + 101 = 1,000 XP is level 10,
        // each reached with a single event. 950 XP is already level 10, so it gives no event.
        assertEquals(listOf(listOf(4), listOf(10), emptyList()), listOf(levels(50, 300_000), levels(899, 101_000), levels(950, 100_000)))
    }

    @Test
    fun weekIdAndActiveStreak() {
        // Week ids use ISO week-based years, so late December can fall in week 53 of one year or
        // week 1 of the next.
        assertEquals(
            listOf("2020-W53", "2020-W53", "2021-W01", "2025-W01"),
            listOf("2020-12-31", "2021-01-03", "2021-01-04", "2024-12-30").map { getWeekId(LocalDate.parse(it)) },
        )
        fun streak(last: String, steps: Long) = calculateActiveStreak(5, last, steps, 10_000, today)
        // From a streak of 5: a streak evaluated through today keeps 5. One evaluated through
        // yesterday adds today only at 10,000 steps. A gap from 2025-01-05 restarts at 1 or 0. A
        // blank or unparsable date adds today. A date after today with no steps gives 0.
        assertEquals(
            listOf(5L, 6L, 5L, 1L, 0L, 6L, 6L, 0L),
            listOf(
                streak("2025-01-08", 20_000), streak("2025-01-07", 10_000), streak("2025-01-07", 9_999), streak("2025-01-05", 10_000),
                streak("2025-01-05", 0), streak("", 10_000), streak("bad", 10_000), streak("2025-01-09", 0),
            ),
        )
    }

    @Test
    fun levelProgressAndWeeklyGoal() {
        val cap = LevelProgress(5_000)
        // 899 XP is level 9 with 99 XP into it, while 5,000 XP is held at level 10 with a full
        // bar.
        assertEquals(listOf<Any>(9, 99L, false), LevelProgress(899).run { listOf(level, currentXp, isMaxLevel) })
        assertEquals(listOf<Any>(10, 100L, true, 1f), listOf(cap.level, cap.currentXp, cap.isMaxLevel, cap.fraction))
        // The 1,999-step remainder is enough to lift 899 XP to the top level on the home screen.
        assertEquals(true, homeLevelProgress(ProgressionState(totalEarnedXp = 899, processedStepRemainder = 1_999)).isMaxLevel)
        // The weekly goal is the larger of 7 × 10,000 and the stored target.
        assertEquals(
            listOf(84_000L, 70_000L),
            listOf(84_000L, 50_000L).map { weeklyStepGoal(10_000, ProgressionState(activeWeekRewardTarget = it)) },
        )
    }

    private val zone = ZoneId.of("Europe/Berlin")
    private val noon = today.atTime(12, 0).atZone(zone).toInstant()
    private val statusKey = stringPreferencesKey("widget_sync_status")
    /**
     * Today is index 2 of 1..7, which is the value 3. It is stored at noon Berlin time with a
     * rolling window of seven 9s ending today.
     */
    private val snapshot = StepSnapshot(WeekData((1L..7L).toList(), 2), noon, zone.id, RollingStepData(today, List(7) { 9L }))

    private fun cache(snap: StepSnapshot = snapshot, vararg set: Pair<String, String>): MutablePreferences =
        mutablePreferencesOf().also { prefs ->
            WidgetStepCache.put(prefs, snap, 10_000)
            // Raw string rows written after put let a test corrupt a single row.
            set.forEach { (key, value) -> prefs[stringPreferencesKey(key)] = value }
        }

    @Test
    fun cacheSnapshotRejectsMalformedRowsAndForeignRolling() {
        assertEquals(snapshot, WidgetStepCache.snapshot(cache()))
        // A rolling window dated yesterday is dropped on its own, and the rest of the snapshot is
        // kept.
        assertNull(WidgetStepCache.snapshot(cache(snapshot.copy(rolling = RollingStepData(today.minusDays(1)))))!!.rolling)
        // A row of three values, a non-numeric value or an unknown zone id makes the whole
        // snapshot unreadable.
        for (row in listOf("widget_daily_steps" to "1,2,3", "widget_daily_steps" to "1,2,x,4,5,6,7", "widget_steps_zone" to "Mars/Base")) {
            assertNull(WidgetStepCache.snapshot(cache(snapshot, row)))
        }
    }

    @Test
    fun cacheReadDropsTodayOnNewDayOrZoneAndWeekOnNewMonday() {
        fun read(at: String, z: ZoneId = zone) =
            WidgetStepCache.read(cache(), LocalDateTime.parse(at).atZone(z).toInstant(), z).run { today to week }
        // The same evening gives today 3 and week 1+…+7 = 28. On Sunday only the week is kept.
        // Early Monday drops both, and so does a read in another zone.
        assertEquals(
            listOf(3L to 28L, null to 28L, null to null, null to null),
            listOf(read("2025-01-08T23:00"), read("2025-01-12T23:00"), read("2025-01-13T00:30"), read("2025-01-08T22:00", ZoneId.of("Asia/Tokyo"))),
        )
    }

    @Test
    fun cacheStatusExpiresLoadingAndPutKeepsIt() {
        fun status(name: String, age: Long) = WidgetStepCache.status(
            mutablePreferencesOf(statusKey to name, longPreferencesKey("widget_sync_status_time") to System.currentTimeMillis() - age),
        )
        // LOADING turns into IDLE when it is 121 s old or stamped in the future, while ERROR at
        // the same age stays.
        assertEquals(
            listOf(WidgetSyncStatus.LOADING, WidgetSyncStatus.IDLE, WidgetSyncStatus.IDLE, WidgetSyncStatus.ERROR),
            listOf(status("LOADING", 1_000), status("LOADING", 121_000), status("LOADING", -60_000), status("ERROR", 121_000)),
        )
        // put leaves LOADING in place but turns ERROR back into IDLE.
        assertEquals(listOf("LOADING", "IDLE"), listOf("LOADING", "ERROR").map { cache(snapshot, "widget_sync_status" to it).also { prefs -> WidgetStepCache.put(prefs, snapshot, 10_000) }[statusKey] })
    }

    @Test
    fun refreshSkipOrderAndCurrentSnapshot() {
        val access = listOf(
            HealthAccessState(), HealthAccessState(true), HealthAccessState(true, true),
            HealthAccessState(true, true, true), HealthAccessState(true, true, true, true),
        )
        // A periodic run checks for the widget before it checks the screen.
        assertEquals(listOf(NO_WIDGET, SCREEN_OFF), listOf(refreshSkip(PERIODIC, false, false, access[0]), refreshSkip(PERIODIC, false, true, access[0])))
        // Each access flag added in order clears one more skip reason.
        assertEquals(listOf(UNAVAILABLE, STEPS_PERMISSION, UNSUPPORTED, BACKGROUND_PERMISSION, null), access.map { refreshSkip(MANUAL, true, true, it) })
        // An app-triggered refresh needs only availability and the steps permission.
        assertEquals(listOf(UNAVAILABLE, STEPS_PERMISSION, null, null, null), access.map { refreshSkip(APP, false, false, it) })
        // A snapshot is current only in the same zone id, on the same local day and not before its
        // stored time. Paris fails despite sharing Berlin's offset, and noon + 43,200 s is the
        // next midnight.
        assertEquals(
            listOf(true, false, false, false),
            listOf(noon.plusSeconds(3_600) to zone, noon.plusSeconds(3_600) to ZoneId.of("Europe/Paris"), noon.minusSeconds(1) to zone, noon.plusSeconds(43_200) to zone)
                .map { (now, z) -> snapshotIsCurrent(snapshot, now, z) },
        )
    }

    @Test
    fun refreshFlightSharesOneRunAndRepeatsRejected() = runBlocking {
        val flight = RefreshFlight<Int>(this)
        val gate = CompletableDeferred<Unit>()
        var runs = 0
        var joins = 0
        // The gate keeps the first body suspended so that the second caller joins it instead of
        // starting a run.
        val callers = List(2) { async { flight.run(onJoin = { joins++ }) { runs++; gate.await(); runs } } }
        yield()
        gate.complete(Unit)
        // Both callers get the single run's result, and onJoin fired once.
        assertEquals(listOf(1, 1, 1, 1), callers.map { it.await() } + runs + joins)
        // A result refused by accept reruns the body: runs becomes 2, which is refused, then 3,
        // which is returned.
        assertEquals(3, flight.run(accept = { it == 3 }) { ++runs })
    }
}
