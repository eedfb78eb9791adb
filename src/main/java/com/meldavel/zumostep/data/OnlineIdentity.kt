/*
 * Holds the user's online registration state, user id and username.
 */
package com.meldavel.zumostep.data

data class OnlineIdentity(
    val isRegistered: Boolean = false,
    val userId: String = "",
    val username: String = ""
)
