/*
 * The kinds of reward a RewardEvent can report.
 */
package com.meldavel.zumostep

enum class RewardEventType {
    DAILY_GOAL_REACHED,
    WEEKLY_GOAL_REACHED,
    LEVEL_UP,
    STREAK_FREEZE_USED
}
