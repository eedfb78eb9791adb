/*
 * Stores a new daily goal set from the home screen through UserPreferences.
 */
package com.meldavel.zumostep

import android.content.Context

internal suspend fun setDailyGoalFromHomeScreen(
    context: Context,
    newGoal: Long
) {
    UserPreferences.setDailyGoal(context, newGoal)
}
