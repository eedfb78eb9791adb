/*
 * The two ranking periods a caller can choose: today or the week.
 */
package com.meldavel.zumostep

enum class RankingMode {
    Today,
    Week
}
