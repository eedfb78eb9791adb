/*
 * Runs one step-count refresh for the widgets or the app and returns a result instead of throwing.
 * Cheap checks on trigger, screen state, widgets and health access run first and can return
 * Skipped before any work. Real work goes through the shared RefreshFlight, so a caller arriving
 * while a refresh is in flight can join it. Inside, stateLock serializes reading preferences,
 * reusing a recent cached snapshot or reading health data, computing progression and committing
 * the new snapshot.
 */
package com.meldavel.zumostep

import android.content.Context
import android.os.PowerManager
import android.util.Log
import java.time.Duration
import java.time.Instant
import java.time.ZoneId
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.TimeoutCancellationException
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeout

internal object StepSyncCoordinator {
    const val TAG = "ZumoStepSync"
    /**
     * SupervisorJob keeps one failed refresh from cancelling the scope for later ones, and the IO
     * dispatcher suits the health and DataStore reads.
     */
    val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val flight = RefreshFlight<StepSyncResult>(scope)
    /**
     * Held across the read, the calculation and the commit, so two refreshes cannot interleave
     * writes to the stored snapshot and progression.
     */
    val stateLock = Mutex()

    suspend fun refresh(context: Context, trigger: StepRefreshTrigger): StepSyncResult {
        val appContext = context.applicationContext
        val screenOn = appContext.getSystemService(PowerManager::class.java).isInteractive
        // APP triggers always pass this check. Any other trigger stops here if the screen is off
        // or no widget exists, before health access is inspected.
        if (trigger != StepRefreshTrigger.APP && (!screenOn || !WidgetSyncScheduler.hasWidgets(appContext))) {
            // With widgets present, the check above can only have failed because the screen was
            // off. Otherwise NO_WIDGET wins, even when the screen is also off.
            val skip = if (WidgetSyncScheduler.hasWidgets(appContext)) {
                SyncSkip.SCREEN_OFF
            } else {
                SyncSkip.NO_WIDGET
            }
            Log.i(TAG, "trigger=$trigger skipped=$skip")
            return StepSyncResult.Skipped(skip)
        }
        val health = HealthAccess.inspect(appContext)
        // A null result means the refresh should proceed. Any other value is returned as the skip
        // reason.
        val skip = refreshSkip(
            trigger = trigger,
            interactive = screenOn,
            hasWidget = WidgetSyncScheduler.hasWidgets(appContext),
            access = health
        )
        if (skip != null) {
            Log.i(TAG, "trigger=$trigger skipped=$skip backgroundSupported=${health.backgroundSupported}")
            return StepSyncResult.Skipped(skip)
        }

        return flight.run(
            onJoin = { Log.i(TAG, "trigger=$trigger coalesced=in_flight") },
            accept = { previous ->
                trigger != StepRefreshTrigger.MANUAL || previous !is StepSyncResult.Success || !previous.cached
            }
        ) {
            try {
                // The 60-second limit includes time spent waiting for stateLock.
                withTimeout(60_000L) {
                    stateLock.withLock {
                        val now = Instant.now()
                        val zone = ZoneId.systemDefault()
                        val preferences = appContext.dataStore.data.first()
                        val goal = preferences[UserPreferences.DAILY_GOAL_KEY] ?: UserPreferences.DEFAULT_DAILY_GOAL
                        val foreground = trigger == StepRefreshTrigger.APP
                        // Age limit in seconds. For example, a snapshot sampled 20 s ago is reused
                        // for a non-MANUAL background trigger, but re-read for APP, because 20 is
                        // not under 5.
                        val maxAge = if (foreground) 5L else 30L
                        val cached = WidgetStepCache.snapshot(preferences)
                        // Reuse needs all four conditions: not MANUAL, snapshot still current for
                        // today and zone, goal unchanged since it was read, and age under maxAge.
                        val cacheReusable = trigger != StepRefreshTrigger.MANUAL &&
                            cached != null &&
                            snapshotIsCurrent(cached, now, zone) &&
                            WidgetStepCache.goalAtRead(preferences) == goal &&
                            Duration.between(cached.sampledAt, now).seconds < maxAge
                        if (cacheReusable) {
                            WidgetStepCache.clearError(appContext)
                            Log.i(TAG, "trigger=$trigger skipped=fresh_snapshot")
                            // cached is non-null here because cacheReusable required it.
                            return@withLock StepSyncResult.Success(cached!!, cached = true)
                        }

                        val date = now.atZone(zone).toLocalDate()
                        Log.i(TAG, "trigger=$trigger read_started date=$date zone=$zone")
                        val source = HealthStepSource(appContext, now, zone)
                        val week = source.week()
                        // The rolling figure is only read for foreground refreshes.
                        val rolling = if (foreground) source.rolling() else null
                        val snapshot = StepSnapshot(week, now, zone.id, rolling)
                        val progression = UserPreferences.progressionFromPreferences(preferences)
                        val update = calculateProgression(
                            initialState = progression,
                            currentGoal = goal,
                            today = snapshot.date,
                            realTodaySteps = week.dailySteps[week.currentDayIndex].toLong(),
                            weeklyStepsToday = week.totalSteps,
                            readDay = source::day,
                            readWeek = source::weekUpTo,
                            text = ProgressionText { resId, args -> appContext.getString(resId, *args) }
                        )
                        // The clock and zone are read again after the health reads. If the day or
                        // zone changed, check throws IllegalStateException, which the generic
                        // handler turns into Failed, and nothing is committed.
                        val completedAt = Instant.now()
                        val completedZone = ZoneId.systemDefault()
                        check(snapshotIsCurrent(snapshot, completedAt, completedZone)) {
                            "Date or time zone changed during refresh"
                        }
                        // The screen is checked again just before writing, so a background refresh
                        // that outlived screen-on ends as Skipped without committing.
                        if (trigger != StepRefreshTrigger.APP &&
                            !appContext.getSystemService(PowerManager::class.java).isInteractive
                        ) {
                            throw ScreenNotInteractiveException()
                        }
                        // NonCancellable lets the commit finish once started, even if the timeout
                        // fires meanwhile.
                        withContext(NonCancellable) {
                            UserPreferences.commitStepSnapshot(appContext, update, snapshot, goal)
                        }
                        Log.i(
                            TAG,
                            "trigger=$trigger success today=${week.dailySteps[week.currentDayIndex]} " +
                                "week=${week.totalSteps} xp=${update.state.totalEarnedXp}"
                        )
                        StepSyncResult.Success(snapshot)
                    }
                }
            } catch (error: TimeoutCancellationException) {
                // This clause must stay before the CancellationException one, because
                // TimeoutCancellationException is a subclass of it.
                Log.w(TAG, "trigger=$trigger timed_out cache_preserved=true")
                StepSyncResult.Failed("timeout")
            } catch (error: CancellationException) {
                // Any other cancellation is rethrown so the caller's cancellation still
                // propagates.
                throw error
            } catch (_: ScreenNotInteractiveException) {
                Log.i(TAG, "trigger=$trigger skipped=SCREEN_OFF")
                StepSyncResult.Skipped(SyncSkip.SCREEN_OFF)
            } catch (error: SecurityException) {
                // The health read was refused, so this is reported as a permission skip rather
                // than a failure.
                Log.w(TAG, "trigger=$trigger permission_revoked", error)
                StepSyncResult.Skipped(SyncSkip.BACKGROUND_PERMISSION)
            } catch (error: Exception) {
                Log.w(TAG, "trigger=$trigger failed cache_preserved=true", error)
                // The exception's simple class name becomes the failure reason.
                StepSyncResult.Failed(error.javaClass.simpleName)
            }
        }
    }
}
