/*
 * Checks rules that go through the app's DataStore and StepSyncCoordinator on a fresh Robolectric
 * app. It covers how the daily goal moves the weekly reward target, how pending reward events are
 * appended and acknowledged, and when a refresh reuses its cache or is skipped.
 */
package com.meldavel.zumostep

import android.app.Application
import android.appwidget.AppWidgetManager
import android.os.PowerManager
import androidx.datastore.preferences.core.edit
import com.meldavel.zumostep.StepRefreshTrigger.APP
import com.meldavel.zumostep.StepRefreshTrigger.MANUAL
import com.meldavel.zumostep.StepRefreshTrigger.PERIODIC
import com.meldavel.zumostep.UserPreferences.ACTIVE_WEEK_ID_KEY
import com.meldavel.zumostep.UserPreferences.ACTIVE_WEEK_REWARD_TARGET_KEY
import com.meldavel.zumostep.UserPreferences.DAILY_GOAL_KEY
import com.meldavel.zumostep.stubs.FakeHealthConnect
import java.time.Instant
import java.time.LocalDate
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.job
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class StoreRulesTest {
    private lateinit var ctx: Application

    @Before
    fun setUp() {
        ctx = freshApp()
    }

    /**
     * Reads the daily goal, the weekly reward target and the active week id straight from the
     * preferences.
     */
    private suspend fun stored() = ctx.dataStore.data.first().let {
        listOf(it[DAILY_GOAL_KEY], it[ACTIVE_WEEK_REWARD_TARGET_KEY], it[ACTIVE_WEEK_ID_KEY])
    }

    @Test
    fun dailyGoalRaisesWeeklyTargetOnlyWithinTheWeek() = runBlocking {
        val week = getWeekId(LocalDate.now())
        // A goal of 99 is refused and leaves all three keys unset.
        UserPreferences.setDailyGoal(ctx, 99)
        assertEquals(listOf(null, null, null), stored())
        for (goal in listOf(8_000L, 12_000L, 5_000L)) UserPreferences.setDailyGoal(ctx, goal)
        // Within one week the target only rises: 12,000 × 7 = 84,000 stays after the goal drops to
        // 5,000.
        assertEquals(listOf(5_000L, 84_000L, week), stored())
        ctx.dataStore.edit { it[ACTIVE_WEEK_ID_KEY] = "2000-W01" }
        UserPreferences.setDailyGoal(ctx, 5_000)
        // In another week the target restarts from the current goal, 5,000 × 7 = 35,000, and the
        // week id is updated.
        assertEquals(listOf(5_000L, 35_000L, week), stored())
    }

    @Test
    fun pendingEventsSurviveEncodingAndAcknowledgeRemovesOne() = runBlocking {
        val events = listOf(
            RewardEvent(
                type = RewardEventType.LEVEL_UP, title = "Level up!", description = "Level 3", detail = "Well done",
                badgeText = "3", currentLevel = 3, currentStreak = 4, currentFreezes = 2, freezesAwarded = true,
            ),
            RewardEvent(type = RewardEventType.STREAK_FREEZE_USED, title = "Freeze", description = ""),
            RewardEvent(type = RewardEventType.DAILY_GOAL_REACHED, title = "Goal", description = "10,000 steps"),
        )
        val snapshot = StepSnapshot(WeekData(), Instant.now(), "UTC")
        // Two commits append to the pending list rather than replace it, and every event field
        // survives storage.
        UserPreferences.commitStepSnapshot(ctx, ProgressionUpdate(ProgressionState(), events.take(2)), snapshot, 10_000)
        UserPreferences.commitStepSnapshot(ctx, ProgressionUpdate(ProgressionState(), events.drop(2)), snapshot, 10_000)
        assertEquals(events, UserPreferences.getPendingEvents(ctx).first())
        // Acknowledging removes only the matching event and keeps the rest in order.
        acknowledgeRewardEvent(ctx, events[1])
        assertEquals(events - events[1], UserPreferences.getPendingEvents(ctx).first())
    }

    @Test
    fun refreshReusesFreshCacheOnlyForAppAndSkipsBackgroundTriggers() = runBlocking {
        FakeHealthConnect.grant(ctx, FakeHealthConnect.READ_STEPS)
        // A success is reduced to its cached flag, so skipped and fresh outcomes compare in one
        // list.
        suspend fun refresh(trigger: StepRefreshTrigger) = StepSyncCoordinator.refresh(ctx, trigger)
            .let { if (it is StepSyncResult.Success) it.cached else it }
        assertEquals(StepSyncResult.Skipped(SyncSkip.NO_WIDGET), refresh(PERIODIC))
        // A second app refresh right after the first is served from the cache.
        assertEquals(listOf(false, true), listOf(refresh(APP), refresh(APP)))
        // Placed without background access, so no automatic refresh starts.
        shadowOf(AppWidgetManager.getInstance(ctx)).createWidget(ZumoStepWidgetProvider::class.java, R.layout.zumo_step_widget)
        // Waits until the coordinator's scope has no child jobs, so nothing started by placing the
        // widget overlaps the next refreshes.
        while (StepSyncCoordinator.scope.coroutineContext.job.children.any()) delay(10)
        FakeHealthConnect.grant(ctx, FakeHealthConnect.READ_IN_BACKGROUND)
        // A manual refresh reads afresh even though a recent cache exists.
        assertEquals(false, refresh(MANUAL))
        shadowOf(ctx.getSystemService(PowerManager::class.java)).turnScreenOn(false)
        // Even with a widget and background access, a periodic run is skipped while the screen is
        // off.
        assertEquals(StepSyncResult.Skipped(SyncSkip.SCREEN_OFF), refresh(PERIODIC))
    }
}
