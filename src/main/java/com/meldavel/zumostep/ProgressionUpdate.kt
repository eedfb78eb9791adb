/*
 * Pairs a new progression state with the reward events produced alongside it.
 */
package com.meldavel.zumostep

data class ProgressionUpdate(
    val state: ProgressionState,
    val events: List<RewardEvent>
)
