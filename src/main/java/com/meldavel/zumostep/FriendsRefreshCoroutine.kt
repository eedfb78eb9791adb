package com.meldavel.zumostep

import androidx.compose.runtime.MutableState

import com.meldavel.zumostep.data.FriendsRepository

internal suspend fun friendsRefreshCoroutine(friendsRepo: FriendsRepository, activeFriendsList: List<FriendUiModel>, isRefreshing: MutableState<Boolean>, isOfflineNoticeVisible: MutableState<Boolean>) {
    val refreshed = friendsRepo.refreshFriends()
    // The refreshing flag is cleared whether or not the refresh succeeded, so it never stays set
    // after a failure.
    isRefreshing.value = false
    // Show the offline notice only when the refresh failed but cached friends are still listed
    if (!refreshed && activeFriendsList.isNotEmpty()) {
        isOfflineNoticeVisible.value = true
    } else {
        isOfflineNoticeVisible.value = false
    }
}
