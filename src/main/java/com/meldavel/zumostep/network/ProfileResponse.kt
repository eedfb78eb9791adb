/*
 * Holds profile fields as four strings, including creation time and app version.
 */
package com.meldavel.zumostep.network

data class ProfileResponse(
    val userId: String,
    val username: String,
    val createdAt: String,
    val appVersion: String
)
