/*
 * Stores a new daily goal set from settings through UserPreferences.
 */
package com.meldavel.zumostep

import android.content.Context

internal suspend fun setDailyGoalFromSettings(
    context: Context,
    newGoal: Long
) {
    UserPreferences.setDailyGoal(context, newGoal)
}
