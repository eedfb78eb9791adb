package com.meldavel.zumostep

private val alienAvatars = intArrayOf(
    R.drawable.alien_level_01,
    R.drawable.alien_level_02,
    R.drawable.alien_level_03,
    R.drawable.alien_level_04,
    R.drawable.alien_level_05,
    R.drawable.alien_level_06,
    R.drawable.alien_level_07,
    R.drawable.alien_level_08,
    R.drawable.alien_level_09,
    R.drawable.alien_level_10,
)

/**
 * The avatar of a level; levels outside 1 to 10 get the nearest one.
 */
fun getAlienAvatarResId(level: Int): Int = alienAvatars[level.coerceIn(1, 10) - 1]
