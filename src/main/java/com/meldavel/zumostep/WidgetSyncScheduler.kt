/*
 * Keeps the widget step-sync jobs in WorkManager in line with whether any widget exists and
 * whether background health reads are possible. reconcile either cancels jobs or schedules a
 * 15-minute periodic job. automatic enqueues a one-off job while the screen is on. manual enqueues
 * an expedited one-off job, shows LOADING and redraws the widgets. reconcile and manual share one
 * mutex, and automatic hands off to reconcile when access is missing. Every job gets its trigger
 * name as input data under TRIGGER.
 */
package com.meldavel.zumostep

import android.appwidget.AppWidgetManager
import android.content.ComponentName
import android.content.Context
import android.os.PowerManager
import android.util.Log
import androidx.concurrent.futures.await
import androidx.work.BackoffPolicy
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.OutOfQuotaPolicy
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

object WidgetSyncScheduler {
    const val PERIODIC = "zumo-widget-periodic-steps"
    const val AUTOMATIC = "zumo-widget-automatic-steps"
    const val MANUAL = "zumo-widget-manual-steps"
    /**
     * Input-data key the worker reads to learn which path enqueued it.
     */
    const val TRIGGER = "trigger"

    // Serializes scheduling changes between reconcile and manual refreshes.
    private val scheduling = Mutex()

    fun hasWidgets(context: Context): Boolean =
        AppWidgetManager.getInstance(context)
            .getAppWidgetIds(ComponentName(context, ZumoStepWidgetProvider::class.java))
            .isNotEmpty()

    suspend fun reconcile(context: Context): Unit = scheduling.withLock {
        val workManager = WorkManager.getInstance(context)
        // With no widget, all three unique jobs are cancelled. Without background access, only
        // periodic and automatic are cancelled, so a pending manual job is left alone.
        if (!hasWidgets(context)) {
            workManager.cancelUniqueWork(PERIODIC)
            workManager.cancelUniqueWork(AUTOMATIC)
            workManager.cancelUniqueWork(MANUAL)
            Log.i("ZumoStepSync", "schedule=cancelled reason=no_widget")
            return@withLock
        }

        val state = HealthAccess.inspect(context)
        if (!state.canReadBackground) {
            workManager.cancelUniqueWork(PERIODIC)
            workManager.cancelUniqueWork(AUTOMATIC)
            Log.i(
                "ZumoStepSync",
                "schedule=cancelled reason=permission_or_feature backgroundSupported=${state.backgroundSupported}",
            )
            return@withLock
        }

        // 15 minutes is WorkManager's minimum periodic interval, and the initial delay stops the
        // first run from firing right after scheduling.
        val request = PeriodicWorkRequestBuilder<WidgetStepSyncWorker>(
            15,
            TimeUnit.MINUTES,
        )
            .setInitialDelay(15, TimeUnit.MINUTES)
            .setInputData(
                workDataOf(
                    TRIGGER to "PERIODIC",
                ),
            )
            .build()
        // KEEP leaves an existing periodic job and its timing untouched, so repeated reconcile
        // calls do not restart the schedule.
        workManager.enqueueUniquePeriodicWork(
            PERIODIC,
            ExistingPeriodicWorkPolicy.KEEP,
            request,
        )
        Log.i("ZumoStepSync", "schedule=unique_periodic interval_min=15 policy=KEEP")
    }

    internal suspend fun automatic(context: Context, trigger: StepRefreshTrigger) {
        // Does nothing when no widget exists or the screen is not interactive.
        if (!hasWidgets(context) || !context.getSystemService(PowerManager::class.java).isInteractive) {
            return
        }
        val state = HealthAccess.inspect(context)
        if (!state.canReadBackground) {
            // Goes through reconcile, which takes the lock and cancels the periodic and automatic
            // jobs.
            reconcile(context)
            return
        }
        // With KEEP, a pending automatic job absorbs later triggers and keeps the first trigger's
        // name.
        WorkManager.getInstance(context).enqueueUniqueWork(
            AUTOMATIC,
            ExistingWorkPolicy.KEEP,
            OneTimeWorkRequestBuilder<WidgetStepSyncWorker>()
                .setInputData(workDataOf(TRIGGER to trigger.name))
                .build(),
        )
    }

    suspend fun manual(context: Context): Unit = scheduling.withLock {
        if (!hasWidgets(context)) return@withLock

        val workManager = WorkManager.getInstance(context)
        // first() takes one snapshot. Any unfinished entry (enqueued, blocked or running) means a
        // manual sync is already underway, so this tap is dropped.
        val active = workManager.getWorkInfosForUniqueWorkFlow(MANUAL).first().any { !it.state.isFinished }
        if (active) {
            Log.i("ZumoStepSync", "trigger=MANUAL coalesced=unique_work")
            return@withLock
        }

        // Set before enqueuing so the redraw below shows the loading state.
        WidgetStepCache.setStatus(context, WidgetSyncStatus.LOADING)
        try {
            // Awaiting the result surfaces enqueue failures to the catch. Once the expedited quota
            // is used up, the work runs as a normal request, and retries back off from 30 seconds,
            // doubling each time.
            workManager.enqueueUniqueWork(
                MANUAL,
                ExistingWorkPolicy.KEEP,
                OneTimeWorkRequestBuilder<WidgetStepSyncWorker>()
                    .setInputData(workDataOf(TRIGGER to "MANUAL"))
                    .setExpedited(OutOfQuotaPolicy.RUN_AS_NON_EXPEDITED_WORK_REQUEST)
                    .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                    .build(),
            ).result.await()
            ZumoStepWidgetProvider.renderAll(context)
        } catch (error: Exception) {
            // Shows ERROR on the widgets before rethrowing to the caller.
            WidgetStepCache.setStatus(context, WidgetSyncStatus.ERROR)
            ZumoStepWidgetProvider.renderAll(context)
            throw error
        }
    }
}
