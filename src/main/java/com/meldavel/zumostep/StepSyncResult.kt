/*
 * Represents a step sync outcome: success with a snapshot, skipped with a reason, or failed.
 */
package com.meldavel.zumostep

sealed interface StepSyncResult {
    data class Success(val snapshot: StepSnapshot, val cached: Boolean = false) : StepSyncResult
    data class Skipped(val reason: SyncSkip) : StepSyncResult
    data class Failed(val message: String) : StepSyncResult
}
