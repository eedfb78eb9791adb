package com.meldavel.zumostep

/**
 * The weekly step target: the active week's reward target, but never less than
 * seven daily goals.
 */
fun weeklyStepGoal(dailyGoal: Long, progression: ProgressionState): Long =
    progression.activeWeekRewardTarget.coerceAtLeast(dailyGoal * 7)

/**
 * The level bar on top of [totalXp]: every finished 1000 steps of the processed
 * step remainder count as one more XP. [debugOffset] adds steps to that remainder.
 */
fun homeLevelProgress(
    progression: ProgressionState,
    debugOffset: Long = 0,
    totalXp: Long = progression.totalEarnedXp,
): LevelProgress {
    val displayed = progression.processedStepRemainder + debugOffset
    // Integer division drops the unfinished part. A remainder of 2999 adds 2 XP.
    return LevelProgress(totalXp = totalXp + displayed / 1000)
}
