package com.meldavel.zumostep

import androidx.compose.runtime.Composable

// PLACEHOLDER: to be written (Settings issue)
@Composable
internal fun DailyGoalDialog(currentGoal: Long, onDismiss: () -> Unit, onSave: (Long) -> Unit) {
}
