/*
 * Outcome of adding a friend: success, or an error carrying a string resource id.
 */
package com.meldavel.zumostep.data

sealed class FriendAddResult {
    object Success : FriendAddResult()
    data class Error(val messageResId: Int) : FriendAddResult()
}
