/*
 * Adds, removes and refreshes the locally stored friend list, using the API client to look users
 * up and the friends store as the list that callers observe through friendsFlow. Adding searches
 * by trimmed username, rejects the user's own registered id and ids already stored, then saves the
 * found profile. Refreshing sends every stored id in one request and writes back the merged list.
 * Each check reads the current snapshot of a flow with first(), so the results reflect stored
 * state at call time.
 */
package com.meldavel.zumostep.data

import android.content.Context
import com.meldavel.zumostep.FriendUiModel
import com.meldavel.zumostep.R
import com.meldavel.zumostep.network.ApiResult
import com.meldavel.zumostep.network.ZumoStepApiClient
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class FriendsRepository(
    private val context: Context,
    private val apiClient: ZumoStepApiClient = ZumoStepApiClient(),
    private val friendsStore: FriendsStore = FriendsStore(context),
    private val onlineProfileStore: OnlineProfileStore = OnlineProfileStore(context)
) {
    val friendsFlow: Flow<List<FriendUiModel>> = friendsStore.friendsFlow

    suspend fun addFriendByUsername(usernameInput: String): FriendAddResult {
        val username = usernameInput.trim()
        if (username.isEmpty()) {
            // A blank or whitespace-only name returns before any network call, with id 0 instead
            // of a string resource.
            return FriendAddResult.Error(0)
        }

        val searchResponse = when (val result = apiClient.searchUserByUsername(username)) {
            is ApiResult.Success -> result.data
            is ApiResult.Error -> {
                // Only a 404 counts as not found; any other failure status maps to the connection
                // message.
                return if (result.statusCode == 404) {
                    FriendAddResult.Error(R.string.friend_error_not_found)
                } else {
                    FriendAddResult.Error(R.string.friend_error_connection)
                }
            }
        }

        val myIdentity = onlineProfileStore.identityFlow.first()
        // An unregistered identity skips the self check, so its userId is never compared.
        if (myIdentity.isRegistered && myIdentity.userId == searchResponse.userId) {
            return FriendAddResult.Error(R.string.friend_error_self)
        }

        val existingFriends = friendsStore.friendsFlow.first()
        if (existingFriends.any { it.userId == searchResponse.userId }) {
            return FriendAddResult.Error(R.string.friend_error_already_added)
        }

        friendsStore.addOrUpdateFriend(
            FriendUiModel(
                userId = searchResponse.userId,
                username = searchResponse.username,
                todaySteps = searchResponse.todaySteps,
                weekSteps = searchResponse.weekSteps,
                weekAverage = searchResponse.weekAverage
            )
        )

        return FriendAddResult.Success
    }

    suspend fun removeFriend(userId: String) {
        friendsStore.removeFriend(userId)
    }

    suspend fun refreshFriends(): Boolean {
        val current = friendsStore.friendsFlow.first()
        // An empty list counts as a successful refresh without calling the API.
        if (current.isEmpty()) {
            return true
        }

        val ids = current.map { it.userId }
        return when (val result = apiClient.fetchUsersByIds(ids)) {
            is ApiResult.Success -> {
                val byId = result.data.associateBy { it.userId }
                val updated = current.map { friend ->
                    val response = byId[friend.userId] ?: return@map friend
                    friend.copy(
                        username = response.username,
                        todaySteps = response.todaySteps,
                        weekSteps = response.weekSteps,
                        weekAverage = response.weekAverage
                    )
                }
                friendsStore.saveFriends(updated)
                true
            }
            is ApiResult.Error -> false
        }
    }
}
