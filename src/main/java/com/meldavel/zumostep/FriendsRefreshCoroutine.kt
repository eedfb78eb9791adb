package com.meldavel.zumostep

import androidx.compose.runtime.MutableState

import com.meldavel.zumostep.data.FriendsRepository

internal suspend fun friendsRefreshCoroutine(friendsRepo: FriendsRepository, activeFriendsList: List<FriendUiModel>, isRefreshingDelegate: MutableState<Boolean>, isOfflineNoticeVisibleDelegate: MutableState<Boolean>) {
    val refreshed = friendsRepo.refreshFriends()
    // The refreshing flag is cleared whether or not the refresh succeeded, so it never stays set
    // after a failure.
    isRefreshingDelegate.value = false
    // Show the offline notice only when the refresh failed but cached friends are still listed
    if (!refreshed && activeFriendsList.isNotEmpty()) {
        isOfflineNoticeVisibleDelegate.value = true
    } else {
        isOfflineNoticeVisibleDelegate.value = false
    }
}
