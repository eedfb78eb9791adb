/*
 * Runs the home screen's polling loop, which checks Health Connect access every ten seconds and
 * writes availability and permission into Compose state. When steps are granted and a refresh
 * succeeds, it updates the week and rolling data and passes today's count to the online
 * repository.
 */
package com.meldavel.zumostep

import android.content.Context
import androidx.compose.runtime.MutableState
import com.meldavel.zumostep.data.OnlineProfileRepository
import kotlin.time.Duration.Companion.seconds
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive

internal suspend fun homeScreenHealthSync(
    scope: CoroutineScope,
    context: Context,
    onlineRepo: OnlineProfileRepository,
    isHealthConnectAvailable: MutableState<Boolean>,
    hasPermission: MutableState<Boolean>,
    weekData: MutableState<WeekData>,
    rollingStepData: MutableState<RollingStepData>
) {
    // The loop exits once the scope is cancelled, and a cancellation during delay also ends it.
    while (scope.isActive) {
        val healthAccessState = HealthAccess.inspect(context)
        isHealthConnectAvailable.value = healthAccessState.available
        hasPermission.value = healthAccessState.stepsGranted
        if (healthAccessState.stepsGranted) {
            val syncResult = StepSyncCoordinator.refresh(context, StepRefreshTrigger.APP)
            if (syncResult is StepSyncResult.Success) {
                weekData.value = syncResult.snapshot.week
                // Rolling data in the snapshot may be null, and in that case the previously shown
                // rolling value is kept.
                syncResult.snapshot.rolling?.let { rollingStepData.value = it }
                val currentSteps = weekData.value.dailySteps.let { steps ->
                    val idx = weekData.value.currentDayIndex
                    // Guards against a bad day index: an index of 7 with seven entries yields 0
                    // instead of throwing.
                    if (idx in steps.indices) steps[idx].toLong() else 0L
                }
                onlineRepo.syncStepsIfNeeded(currentSteps) { date ->
                    fetchStepsForDate(context, date)
                }
            }
        }
        // Refresh every 10 seconds
        delay(10.seconds)
    }
}
