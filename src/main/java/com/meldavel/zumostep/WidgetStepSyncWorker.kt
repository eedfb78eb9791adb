/*
 * Runs one step refresh as background work and turns its outcome into the widget's sync status.
 * The trigger read from the input data picks the path. For a manual trigger, the cache status is
 * set to loading and all widgets are redrawn first, then the final status is stored and the
 * widgets are redrawn again in finally. Other triggers only request an update at the end. Skipped
 * results map their reason to a status and, unless the screen was off, reconcile the schedule.
 */
package com.meldavel.zumostep

import android.content.Context
import android.util.Log
import androidx.work.CoroutineWorker
import androidx.work.ListenableWorker
import androidx.work.WorkerParameters
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

class WidgetStepSyncWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {

    override suspend fun doWork(): ListenableWorker.Result {
        // A missing or unknown trigger name makes valueOf throw, so the worker falls back to
        // PERIODIC.
        val trigger = runCatching {
            StepRefreshTrigger.valueOf(inputData.getString(WidgetSyncScheduler.TRIGGER).orEmpty())
        }.getOrDefault(StepRefreshTrigger.PERIODIC)
        val manual = trigger == StepRefreshTrigger.MANUAL
        // Stays ERROR if an exception is thrown before the result is mapped.
        var terminalStatus = WidgetSyncStatus.ERROR
        return try {
            if (manual) {
                WidgetStepCache.setStatus(applicationContext, WidgetSyncStatus.LOADING)
                ZumoStepWidgetProvider.renderAll(applicationContext)
            }
            when (val result = StepSyncCoordinator.refresh(applicationContext, trigger)) {
                is StepSyncResult.Success -> terminalStatus = WidgetSyncStatus.IDLE
                is StepSyncResult.Failed -> terminalStatus = WidgetSyncStatus.ERROR
                is StepSyncResult.Skipped -> {
                    terminalStatus = when (result.reason) {
                        SyncSkip.STEPS_PERMISSION,
                        SyncSkip.BACKGROUND_PERMISSION,
                        -> WidgetSyncStatus.PERMISSION

                        SyncSkip.UNSUPPORTED,
                        SyncSkip.UNAVAILABLE,
                        -> WidgetSyncStatus.UNSUPPORTED

                        SyncSkip.NO_WIDGET,
                        SyncSkip.SCREEN_OFF,
                        -> WidgetSyncStatus.IDLE
                    }
                    if (result.reason != SyncSkip.SCREEN_OFF) {
                        WidgetSyncScheduler.reconcile(applicationContext)
                    }
                }
            }
            ListenableWorker.Result.success()
        } catch (cancelled: CancellationException) {
            throw cancelled
        } catch (error: Exception) {
            Log.w(TAG, "trigger=$trigger worker_failed cache_preserved=true", error)
            ListenableWorker.Result.failure()
        } finally {
            if (manual) {
                // NonCancellable lets the final status write and redraw finish even when the work
                // was cancelled.
                withContext(NonCancellable) {
                    WidgetStepCache.setStatus(applicationContext, terminalStatus)
                    ZumoStepWidgetProvider.renderAll(applicationContext)
                }
            } else {
                ZumoStepWidgetProvider.requestUpdate(applicationContext)
            }
        }
    }

    private companion object {
        const val TAG = "ZumoStepSync"
    }
}
