/*
 * Immutable snapshot of step-based progression: earned XP, step remainders, streaks, freezes,
 * daily goal history and weekly reward data, where the defaults describe a fresh state.
 */
package com.meldavel.zumostep

data class ProgressionState(
    val totalEarnedXp: Long = 0,
    val processedStepRemainder: Long = 0,
    val lastProcessedDate: String = "",
    val lastProcessedStepsToday: Long = 0,
    val currentStreak: Long = 0,
    val bestStreak: Long = 0,
    val lastEvaluatedStreakDate: String = "",
    val dailyGoalHistory: Map<String, Long> = emptyMap(),
    val streakFreezes: Long = 0,
    val lastAwardedFreezeWeek: String = "",
    val activeWeekRewardTarget: Long = 70000L,
    val activeWeekId: String = ""
)
