/*
 * Does a one-off step refresh after permission is granted and updates state and online steps the
 * same way as the polling loop. It then reconciles widget sync scheduling whether or not the
 * refresh succeeded.
 */
package com.meldavel.zumostep

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldavel.zumostep.data.OnlineProfileRepository

internal suspend fun refreshAfterPermissionGranted(
    context: Context,
    onlineRepo: OnlineProfileRepository,
    weekData: MutableState<WeekData>,
    rollingStepData: MutableState<RollingStepData>
) {
    val syncResult = StepSyncCoordinator.refresh(context, StepRefreshTrigger.APP)
    if (syncResult is StepSyncResult.Success) {
        weekData.value = syncResult.snapshot.week
        syncResult.snapshot.rolling?.let { rollingStepData.value = it }

        val currentSteps =
            weekData.value.dailySteps.getOrElse(weekData.value.currentDayIndex) { 0 }.toLong()
        onlineRepo.syncStepsIfNeeded(currentSteps) { date -> fetchStepsForDate(context, date) }
    }
    WidgetSyncScheduler.reconcile(context)
}
