/*
 * Stores the friend list as one JSON array string under a single preferences key and rebuilds the
 * list from that string on every read. friendsFlow re-parses the string whenever the stored
 * preferences change. Each of the three suspend writers encodes and writes back the whole list
 * inside a DataStore edit. addOrUpdateFriend and removeFriend parse the current string inside that
 * same edit, so their read, change and write happen in one transaction. Empty or unreadable stored
 * text is treated as an empty list.
 */
package com.meldavel.zumostep.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import com.meldavel.zumostep.FriendUiModel
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * The preferencesDataStore delegate gives one DataStore per file name, so every FriendsStore
 * writes to the same friends_store file whichever Context it was built with.
 */
private val Context.friendsDataStore by preferencesDataStore(name = "friends_store")

class FriendsStore(private val context: Context) {
    val friendsFlow: Flow<List<FriendUiModel>> = context.friendsDataStore.data
        .map { prefs -> parseFriendsJson(prefs[FRIENDS_JSON_KEY].orEmpty()) }

    suspend fun saveFriends(friends: List<FriendUiModel>) {
        context.friendsDataStore.edit { prefs ->
            prefs[FRIENDS_JSON_KEY] = encodeFriendsJson(friends)
        }
    }

    suspend fun addOrUpdateFriend(friend: FriendUiModel) {
        context.friendsDataStore.edit { prefs ->
            val current = parseFriendsJson(prefs[FRIENDS_JSON_KEY].orEmpty()).toMutableList()
            // Matching is on userId only: an existing entry is replaced in its current position,
            // and a new friend is appended to the end.
            val idx = current.indexOfFirst { it.userId == friend.userId }
            if (idx >= 0) {
                current[idx] = friend
            } else {
                current.add(friend)
            }
            prefs[FRIENDS_JSON_KEY] = encodeFriendsJson(current)
        }
    }

    suspend fun removeFriend(userId: String) {
        context.friendsDataStore.edit { prefs ->
            val current = parseFriendsJson(prefs[FRIENDS_JSON_KEY].orEmpty())
                .filterNot { it.userId == userId }
            prefs[FRIENDS_JSON_KEY] = encodeFriendsJson(current)
        }
    }

    private fun parseFriendsJson(jsonString: String): List<FriendUiModel> {
        // A missing key reaches here as an empty string through orEmpty, so it returns an empty
        // list without building a JSONArray.
        if (jsonString.isBlank()) return emptyList()

        return try {
            val root = JSONArray(jsonString)
            val parsed = mutableListOf<FriendUiModel>()
            for (index in 0 until root.length()) {
                // Elements that are not JSON objects are skipped instead of failing the whole
                // parse.
                val item = root.optJSONObject(index) ?: continue
                val userId = item.optString("userId")
                val username = item.optString("username")
                val todaySteps = item.optLong("todaySteps")
                val weekSteps = item.optLong("weekSteps")
                val weekAverage = item.optLong("weekAverage")
                val lastUpdated = item.optLong("lastUpdated", System.currentTimeMillis())

                // Entries with a missing or empty userId are dropped, because userId is what
                // update and remove match on.
                if (userId.isEmpty()) continue
                parsed += FriendUiModel(
                    userId = userId,
                    username = username,
                    todaySteps = todaySteps,
                    weekSteps = weekSteps,
                    weekAverage = weekAverage
                )
            }
            parsed
        } catch (_: Exception) {
            emptyList()
        }
    }

    private fun encodeFriendsJson(friends: List<FriendUiModel>): String {
        val array = JSONArray()
        for (friend in friends) {
            val item = JSONObject().apply {
                put("userId", friend.userId)
                put("username", friend.username)
                put("todaySteps", friend.todaySteps)
                put("weekSteps", friend.weekSteps)
                put("weekAverage", friend.weekAverage)
                // Every entry is stamped with the time of this write, not with any earlier value.
                put("lastUpdated", System.currentTimeMillis())
            }
            array.put(item)
        }
        return array.toString()
    }

    companion object {
        val FRIENDS_JSON_KEY = stringPreferencesKey("friends_json_list")
    }
}
