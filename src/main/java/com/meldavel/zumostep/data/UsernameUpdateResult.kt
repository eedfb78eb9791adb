/*
 * Result of a username update: Success, or an Error carrying messageResId.
 */
package com.meldavel.zumostep.data

sealed class UsernameUpdateResult {
    object Success : UsernameUpdateResult()
    data class Error(val messageResId: Int) : UsernameUpdateResult()
}
