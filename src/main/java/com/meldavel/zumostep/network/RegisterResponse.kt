/*
 * Groups a user id, username and API token into one immutable value.
 */
package com.meldavel.zumostep.network

data class RegisterResponse(
    val userId: String,
    val username: String,
    val apiToken: String
)
