/*
 * One reward notification; the id defaults to a fresh random UUID string, and streak and freeze
 * counts default to zero.
 */
package com.meldavel.zumostep

import java.util.UUID

data class RewardEvent(
    val id: String = UUID.randomUUID().toString(),
    val type: RewardEventType,
    val title: String,
    val description: String,
    val detail: String = "",
    val badgeText: String = "",
    val currentLevel: Int = 1,
    val currentStreak: Long = 0L,
    val currentFreezes: Long = 0L,
    val freezesAwarded: Boolean = false
)
