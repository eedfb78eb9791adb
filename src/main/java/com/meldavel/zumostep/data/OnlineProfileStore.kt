/*
 * Persists the online identity (user id, username and API token) in one preferences DataStore and
 * reads it back. identityFlow builds an OnlineIdentity from every stored snapshot, so writes made
 * through the suspend functions reach collectors without extra wiring. The token is kept out of
 * that flow and is read only on demand. An identity stays registered from the moment a user id is
 * saved until the store is cleared.
 */
package com.meldavel.zumostep.data

import android.content.Context
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.map

/**
 * Top-level delegate so the process holds one DataStore for this file; DataStore does not allow
 * two active instances on the same file.
 */
private val Context.onlineProfileDataStore by preferencesDataStore(name = "online_profile_store")

class OnlineProfileStore(private val context: Context) {
    // An identity counts as registered once a user id has been saved.
    val identityFlow: Flow<OnlineIdentity> = context.onlineProfileDataStore.data
        .map { prefs ->
            val userId = prefs[USER_ID_KEY].orEmpty()
            // Missing keys read as empty strings, so a cleared store emits an unregistered
            // identity with empty fields.
            OnlineIdentity(
                isRegistered = userId.isNotEmpty(),
                userId = userId,
                username = prefs[USERNAME_KEY].orEmpty()
            )
        }

    suspend fun saveIdentity(userId: String, username: String, apiToken: String) {
        // All three keys are written in one edit transaction, so collectors never see a user id
        // without its username and token.
        context.onlineProfileDataStore.edit { prefs ->
            prefs[USER_ID_KEY] = userId
            prefs[USERNAME_KEY] = username
            prefs[API_TOKEN_KEY] = apiToken
        }
    }

    // Reads one snapshot. A stored empty token comes back as null, the same as a missing one.
    suspend fun getApiToken(): String? =
        context.onlineProfileDataStore.data.first()[API_TOKEN_KEY]?.takeIf { it.isNotEmpty() }

    suspend fun clearIdentity() {
        context.onlineProfileDataStore.edit { it.clear() }
    }

    suspend fun updateUsername(username: String) {
        // Only the username changes. Without a saved user id, the identity stays unregistered.
        context.onlineProfileDataStore.edit { prefs -> prefs[USERNAME_KEY] = username }
    }

    companion object {
        val USER_ID_KEY = stringPreferencesKey("user_id")
        val USERNAME_KEY = stringPreferencesKey("username")
        val API_TOKEN_KEY = stringPreferencesKey("api_token")
    }
}
