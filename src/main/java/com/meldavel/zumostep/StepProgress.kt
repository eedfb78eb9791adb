/*
 * Holds steps against a goal as a clamped fraction and a rounded percent.
 */
package com.meldavel.zumostep

import kotlin.math.roundToInt

data class StepProgress(
    val steps: Long,
    val goal: Long,
) {
    /**
     * For example, 7500 of 10000 gives 0.75, and 12000 of 10000 is capped at 1.0, so percent gives
     * 75 and 100.
     */
    val fraction: Float
        get() = (steps.toFloat() / goal).coerceIn(0f, 1f)

    val percent: Int
        get() = (fraction * 100).roundToInt()
}
