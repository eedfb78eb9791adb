package com.meldavel.zumostep

import androidx.compose.runtime.MutableState

import com.meldavel.zumostep.data.FriendAddResult
import com.meldavel.zumostep.data.FriendsRepository

internal suspend fun friendAddCoroutine(friendsRepo: FriendsRepository, usernameInputDelegate: MutableState<String>, isAddingFriendDelegate: MutableState<Boolean>, isOfflineNoticeVisibleDelegate: MutableState<Boolean>, addErrorResIdDelegate: MutableState<Int?>) {
    val result = friendsRepo.addFriendByUsername(usernameInputDelegate.value)
    when (result) {
        is FriendAddResult.Success -> {
            isAddingFriendDelegate.value = false
            // The input is cleared only on success, so a failed add keeps the typed username.
            usernameInputDelegate.value = ""
            isOfflineNoticeVisibleDelegate.value = false
        }
        is FriendAddResult.Error -> {
            isAddingFriendDelegate.value = false
            // A zero id is not stored, so any earlier error id stays as it was.
            if (result.messageResId != 0) {
                addErrorResIdDelegate.value = result.messageResId
            }
        }
    }
}
