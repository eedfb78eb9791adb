package com.meldavel.zumostep

import androidx.compose.runtime.MutableState

import com.meldavel.zumostep.data.OnlineProfileRepository
import com.meldavel.zumostep.data.UsernameUpdateResult

internal suspend fun goalUsernameUpdateCoroutine(onlineRepo: OnlineProfileRepository, usernameInputDelegate: MutableState<String>, isSavingUsernameDelegate: MutableState<Boolean>, usernameErrorResIdDelegate: MutableState<Int?>) {
    val result = onlineRepo.updateUsername(usernameInputDelegate.value)
    when (result) {
        is UsernameUpdateResult.Success -> {
            // Success clears only the saving flag, so any earlier error id stays in place.
            isSavingUsernameDelegate.value = false
        }
        is UsernameUpdateResult.Error -> {
            isSavingUsernameDelegate.value = false
            // Unlike the friend-add path, the error id is stored even when it is zero.
            usernameErrorResIdDelegate.value = result.messageResId
        }
    }
}
