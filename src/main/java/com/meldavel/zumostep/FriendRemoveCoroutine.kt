/*
 * Removes the given friend from the repository by user id; no UI state changes here.
 */
package com.meldavel.zumostep

import com.meldavel.zumostep.data.FriendsRepository

internal suspend fun friendRemoveCoroutine(friendsRepo: FriendsRepository, friend: FriendUiModel) {
    friendsRepo.removeFriend(friend.userId)
}
