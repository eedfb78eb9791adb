/*
 * Immutable value holding one friend's identifiers plus today, week and average step counts.
 */
package com.meldavel.zumostep

data class FriendUiModel(
    val userId: String,
    val username: String,
    val todaySteps: Long,
    val weekSteps: Long,
    val weekAverage: Long
)
