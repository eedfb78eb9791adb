/*
 * Sends the typed username to the online profile repository and clears the saving flag in both
 * branches. An error stores its message resource id for display, while success leaves any earlier
 * error id in place.
 */
package com.meldavel.zumostep

import androidx.compose.runtime.MutableState

import com.meldavel.zumostep.data.OnlineProfileRepository
import com.meldavel.zumostep.data.UsernameUpdateResult

internal suspend fun goalUsernameUpdateCoroutine(onlineRepo: OnlineProfileRepository, usernameInput: MutableState<String>, isSavingUsername: MutableState<Boolean>, usernameErrorResId: MutableState<Int?>) {
    val result = onlineRepo.updateUsername(usernameInput.value)
    when (result) {
        is UsernameUpdateResult.Success -> {
            isSavingUsername.value = false
        }
        is UsernameUpdateResult.Error -> {
            isSavingUsername.value = false
            usernameErrorResId.value = result.messageResId
        }
    }
}
