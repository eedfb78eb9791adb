/*
 * Keeps this device's online identity and sends the last week of step counts to a server.
 * Registration happens lazily: both username updates and step sync first call registerIfNeeded,
 * which only contacts the API when the stored identity is not registered, and then saves the
 * returned id, name and token. Sync succeeds at most once per repository instance, tracked by an
 * in-memory flag; a failed sync leaves the flag unset so a later call retries. If no token is
 * stored after registration, the stored identity is cleared.
 */
package com.meldavel.zumostep.data

import android.content.Context

import com.meldavel.zumostep.BuildConfig
import com.meldavel.zumostep.R
import com.meldavel.zumostep.network.ApiResult
import com.meldavel.zumostep.network.SyncDayItem
import com.meldavel.zumostep.network.ZumoStepApiClient

import java.time.LocalDate
import java.time.ZoneId

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.first

class OnlineProfileRepository(
    private val context: Context,
    private val apiClient: ZumoStepApiClient = ZumoStepApiClient(),
    private val profileStore: OnlineProfileStore = OnlineProfileStore(context)
) {
    val identityFlow: Flow<OnlineIdentity> = profileStore.identityFlow

    /**
     * Set only after a successful sync and never reset, so only a new instance syncs again.
     */
    private var hasSyncedInCurrentSession = false

    /**
     * Returns true when already registered or when registration succeeds; on any API error it
     * returns false and saves nothing.
     */
    suspend fun registerIfNeeded(): Boolean {
        val currentIdentity = profileStore.identityFlow.first()
        if (currentIdentity.isRegistered) {
            return true
        }

        return when (val result = apiClient.register()) {
            is ApiResult.Success -> {
                profileStore.saveIdentity(
                    result.data.userId,
                    result.data.username,
                    result.data.apiToken
                )
                true
            }
            is ApiResult.Error -> false
        }
    }

    suspend fun updateUsername(newUsernameInput: String): UsernameUpdateResult {
        val trimmed = newUsernameInput.trim()
        // Runs on the trimmed input, so "  ab  " becomes 2 characters and is rejected before any
        // network call.
        if (trimmed.length < 3 || trimmed.length > 24) {
            return UsernameUpdateResult.Error(R.string.username_error_invalid)
        }
        
        // Allows letters of any script, digits, underscore, dot and hyphen: "anna_b" passes, but
        // "anna b" fails on the space.
        val validChars = Regex("^[\\p{L}0-9_.-]{3,24}$")
        if (!validChars.matches(trimmed)) {
            return UsernameUpdateResult.Error(R.string.username_error_invalid)
        }

        if (!registerIfNeeded()) {
            return UsernameUpdateResult.Error(R.string.username_error_connection)
        }

        val token = profileStore.getApiToken() ?: run {
            profileStore.clearIdentity()
            return UsernameUpdateResult.Error(R.string.username_error_connection)
        }

        return when (val result = apiClient.updateUsername(token, trimmed)) {
            is ApiResult.Success -> {
                // Saves the name the server returned rather than the local input.
                profileStore.updateUsername(result.data.username)
                UsernameUpdateResult.Success
            }
            is ApiResult.Error -> {
                when {
                    // The status code or the message alone is enough to match, and the branches
                    // are checked in this order.
                    result.statusCode == 409 || result.message == "username_taken" -> {
                        UsernameUpdateResult.Error(R.string.username_error_taken)
                    }
                    result.statusCode == 422 || result.message == "username_blocked" -> {
                        UsernameUpdateResult.Error(R.string.username_error_blocked)
                    }
                    result.statusCode == 400 || result.message == "invalid_username" -> {
                        UsernameUpdateResult.Error(R.string.username_error_invalid)
                    }
                    else -> {
                        UsernameUpdateResult.Error(R.string.username_error_connection)
                    }
                }
            }
        }
    }

    suspend fun syncStepsIfNeeded(
        todayStepsReal: Long,
        fetchHistoricalStep: suspend (LocalDate) -> Long
    ) {
        // Checked first so that repeat calls in the same session make no network request.
        if (hasSyncedInCurrentSession) {
            return // Already synced in this app session
        }

        if (!registerIfNeeded()) {
            return // Not registered
        }

        val token = profileStore.getApiToken() ?: run {
            profileStore.clearIdentity()
            return
        }

        val today = LocalDate.now(ZoneId.systemDefault())
        val syncDays = mutableListOf<SyncDayItem>()

        // Generate 7 days list from (today - 6) to (today)
        for (daysAgo in 6 downTo 0) {
            val date = today.minusDays(daysAgo.toLong())
            // Today uses the caller's live count, and each earlier day calls the callback once,
            // six calls in all.
            val stepValue = if (daysAgo == 0) {
                todayStepsReal
            } else {
                fetchHistoricalStep(date)
            }
            syncDays.add(SyncDayItem(date.toString(), stepValue))
        }

        val result = apiClient.syncSteps(
            token,
            BuildConfig.VERSION_NAME,
            syncDays
        )

        // On error the flag stays false, so the next call rebuilds the week and tries again.
        if (result is ApiResult.Success) {
            hasSyncedInCurrentSession = true
        }
    }
}
