package com.meldavel.zumostep

/**
 * Level state for an XP total: 100 XP per level, capped at level 10. XP keeps
 * growing past the cap; only the level stops climbing.
 */
data class LevelProgress(val totalXp: Long) {

    /**
     * 0–99 XP is level 1, and 250 XP is level 3.
     */
    private val rawLevel: Int
        get() = (totalXp / 100).toInt() + 1

    val level: Int
        get() = rawLevel.coerceIn(1, 10)

    /**
     * This uses the uncapped level, so 900 XP or more counts as max.
     */
    val isMaxLevel: Boolean
        get() = rawLevel >= 10

    /**
     * XP within the current level toward the next. At the max level it pins to 100.
     */
    val currentXp: Long
        get() = if (isMaxLevel) 100 else totalXp % 100

    /**
     * Bar fill toward the next level. At the max level the bar reads full.
     */
    val fraction: Float
        get() = if (isMaxLevel) 1f else currentXp / 100f
}
