/*
 * Pairs one date string with its step count, kept as a Long.
 */
package com.meldavel.zumostep.network

data class SyncDayItem(
    val date: String,
    val steps: Long
)
