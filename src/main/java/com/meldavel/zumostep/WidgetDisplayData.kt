/*
 * Gathers a widget's shown values: steps, goals, level progress, and sync status, idle by default.
 */
package com.meldavel.zumostep

data class WidgetDisplayData(
    val steps: WidgetSteps,
    val dailyGoal: Long,
    val weeklyGoal: Long,
    val level: LevelProgress,
    val syncStatus: WidgetSyncStatus = WidgetSyncStatus.IDLE,
)
