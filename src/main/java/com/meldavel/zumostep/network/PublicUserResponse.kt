/*
 * Carries a user's id and name with today, week and average step counts.
 */
package com.meldavel.zumostep.network

data class PublicUserResponse(
    val userId: String,
    val username: String,
    val todaySteps: Long,
    val weekSteps: Long,
    val weekAverage: Long
)
