/*
 * Sends the typed username to the friends repository and writes the outcome back into Compose
 * state. On success it clears the busy flag, the input and the offline notice. On error it clears
 * only the busy flag and may set an error message id.
 */
package com.meldavel.zumostep

import androidx.compose.runtime.MutableState

import com.meldavel.zumostep.data.FriendAddResult
import com.meldavel.zumostep.data.FriendsRepository

internal suspend fun friendAddCoroutine(friendsRepo: FriendsRepository, usernameInput: MutableState<String>, isAddingFriend: MutableState<Boolean>, isOfflineNoticeVisible: MutableState<Boolean>, addErrorResId: MutableState<Int?>) {
    val result = friendsRepo.addFriendByUsername(usernameInput.value)
    when (result) {
        is FriendAddResult.Success -> {
            isAddingFriend.value = false
            usernameInput.value = ""
            isOfflineNoticeVisible.value = false
        }
        is FriendAddResult.Error -> {
            isAddingFriend.value = false
            // A resource id of 0 is not a valid Android resource, so it leaves any earlier error
            // id unchanged; the typed username is kept either way.
            if (result.messageResId != 0) {
                addErrorResId.value = result.messageResId
            }
        }
    }
}
