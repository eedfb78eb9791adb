/*
 * Keeps the daily goal, the step progression state and a queue of pending reward events in the
 * shared preferences store. Progression lives as separate keys: progressionFromPreferences reads
 * them with defaults and writeProgression writes them all back. The goal history and the reward
 * events are packed into delimited strings by private encode and parse helpers. setDailyGoal and
 * saveProgressionState hold StepSyncCoordinator.stateLock during their edit, but
 * commitStepSnapshot and the event methods do not take it. Each write that changes progression or
 * the goal then asks ZumoStepWidgetProvider to refresh.
 */
package com.meldavel.zumostep

import android.content.Context
import androidx.datastore.core.DataStore
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.longPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.sync.withLock

/**
 * The app's settings, progression and widget cache share this one store; DataStore allows one
 * active instance per file, so it is a top-level delegate.
 */
internal val Context.dataStore: DataStore<Preferences> by preferencesDataStore(name = "settings")

object UserPreferences {
    // The key name strings are the stored schema, so renaming one leaves the old values unread and
    // the reads fall back to their defaults.
    val DAILY_GOAL_KEY = longPreferencesKey("daily_step_goal")
    val TOTAL_EARNED_XP_KEY = longPreferencesKey("total_earned_xp")
    val PROCESSED_STEP_REMAINDER_KEY = longPreferencesKey("processed_step_remainder")
    val LAST_PROCESSED_DATE_KEY = stringPreferencesKey("last_processed_date")
    val LAST_PROCESSED_STEPS_TODAY_KEY = longPreferencesKey("last_processed_steps_today")
    val CURRENT_STREAK_KEY = longPreferencesKey("current_streak")
    val BEST_STREAK_KEY = longPreferencesKey("best_streak")
    val LAST_EVALUATED_STREAK_DATE_KEY = stringPreferencesKey("last_evaluated_streak_date")
    val DAILY_GOAL_HISTORY_KEY = stringPreferencesKey("daily_goal_history")
    val STREAK_FREEZES_KEY = longPreferencesKey("streak_freezes")
    val LAST_AWARDED_FREEZE_WEEK_KEY = stringPreferencesKey("last_awarded_freeze_week")
    // The reward target is only meaningful together with ACTIVE_WEEK_ID_KEY, which records the
    // week it was set for.
    val ACTIVE_WEEK_REWARD_TARGET_KEY = longPreferencesKey("active_week_reward_target")
    val ACTIVE_WEEK_ID_KEY = stringPreferencesKey("active_week_id")
    val PENDING_REWARD_EVENTS_KEY = stringPreferencesKey("pending_reward_events")

    // setDailyGoal returns without writing anything when asked for a goal below this.
    const val MIN_DAILY_GOAL = 100L
    const val DEFAULT_DAILY_GOAL = 10000L

    fun getDailyGoal(context: Context): Flow<Long> = context.dataStore.data.map { preferences ->
        preferences[DAILY_GOAL_KEY] ?: DEFAULT_DAILY_GOAL
    }

    suspend fun setDailyGoal(context: Context, goal: Long): Unit = StepSyncCoordinator.stateLock.withLock {
        if (goal < MIN_DAILY_GOAL) return@withLock
        val date = LocalDate.now(ZoneId.systemDefault())
        val today = date.toString()
        val currentWeekId = getWeekId(date)
        // The weekly target is seven days of the new goal, so a goal of 8000 gives 56000.
        val newRewardTarget = 7L * goal

        context.dataStore.edit { preferences ->
            preferences[DAILY_GOAL_KEY] = goal
            // The history is keyed by the day's date string, so a second change on the same day
            // replaces that day's entry.
            val history = parseGoalHistory(preferences[DAILY_GOAL_HISTORY_KEY].orEmpty()).toMutableMap()
            history[today] = goal
            preferences[DAILY_GOAL_HISTORY_KEY] = encodeGoalHistory(history)

            val activeWeekId = preferences[ACTIVE_WEEK_ID_KEY].orEmpty()
            // With no stored target, the fallback is the new target itself, so the max below just
            // yields the new value.
            val oldTarget = preferences[ACTIVE_WEEK_REWARD_TARGET_KEY] ?: newRewardTarget
            // Within one week the target can only rise. From 70000, lowering the goal to 8000
            // keeps 70000, while raising it to 12000 gives 84000. A different week id resets the
            // target to the new goal times seven.
            if (activeWeekId == currentWeekId) {
                preferences[ACTIVE_WEEK_REWARD_TARGET_KEY] = maxOf(oldTarget, newRewardTarget)
            } else {
                preferences[ACTIVE_WEEK_ID_KEY] = currentWeekId
                preferences[ACTIVE_WEEK_REWARD_TARGET_KEY] = newRewardTarget
            }
        }
        // Runs after the edit has committed, outside the edit block, so the widget reads the new
        // goal.
        ZumoStepWidgetProvider.requestUpdate(context)
    }

    fun getProgressionState(context: Context): Flow<ProgressionState> = context.dataStore.data.map { preferences ->
        progressionFromPreferences(preferences)
    }

    // Missing keys yield zero, empty strings or an empty history. The reward target falls back to
    // DEFAULT_DAILY_GOAL times seven, which is 70000.
    internal fun progressionFromPreferences(preferences: Preferences): ProgressionState {
        return ProgressionState(
            totalEarnedXp = preferences[TOTAL_EARNED_XP_KEY] ?: 0L,
            processedStepRemainder = preferences[PROCESSED_STEP_REMAINDER_KEY] ?: 0L,
            lastProcessedDate = preferences[LAST_PROCESSED_DATE_KEY] ?: "",
            lastProcessedStepsToday = preferences[LAST_PROCESSED_STEPS_TODAY_KEY] ?: 0L,
            currentStreak = preferences[CURRENT_STREAK_KEY] ?: 0L,
            bestStreak = preferences[BEST_STREAK_KEY] ?: 0L,
            lastEvaluatedStreakDate = preferences[LAST_EVALUATED_STREAK_DATE_KEY] ?: "",
            dailyGoalHistory = parseGoalHistory(preferences[DAILY_GOAL_HISTORY_KEY].orEmpty()),
            streakFreezes = preferences[STREAK_FREEZES_KEY] ?: 0L,
            lastAwardedFreezeWeek = preferences[LAST_AWARDED_FREEZE_WEEK_KEY] ?: "",
            activeWeekRewardTarget = preferences[ACTIVE_WEEK_REWARD_TARGET_KEY] ?: (DEFAULT_DAILY_GOAL * 7L),
            activeWeekId = preferences[ACTIVE_WEEK_ID_KEY] ?: ""
        )
    }

    // Writes every progression key and must cover the same fields that progressionFromPreferences
    // reads, or a field would not survive a save and reload.
    private fun MutablePreferences.writeProgression(state: ProgressionState) {
        this[TOTAL_EARNED_XP_KEY] = state.totalEarnedXp
        this[PROCESSED_STEP_REMAINDER_KEY] = state.processedStepRemainder
        this[LAST_PROCESSED_DATE_KEY] = state.lastProcessedDate
        this[LAST_PROCESSED_STEPS_TODAY_KEY] = state.lastProcessedStepsToday
        this[CURRENT_STREAK_KEY] = state.currentStreak
        this[BEST_STREAK_KEY] = state.bestStreak
        this[LAST_EVALUATED_STREAK_DATE_KEY] = state.lastEvaluatedStreakDate
        this[DAILY_GOAL_HISTORY_KEY] = encodeGoalHistory(state.dailyGoalHistory)
        this[STREAK_FREEZES_KEY] = state.streakFreezes
        this[LAST_AWARDED_FREEZE_WEEK_KEY] = state.lastAwardedFreezeWeek
        this[ACTIVE_WEEK_REWARD_TARGET_KEY] = state.activeWeekRewardTarget
        this[ACTIVE_WEEK_ID_KEY] = state.activeWeekId
    }

    suspend fun saveProgressionState(context: Context, state: ProgressionState) {
        // Only the edit runs under the lock, and the widget refresh request happens after it is
        // released.
        StepSyncCoordinator.stateLock.withLock {
            context.dataStore.edit { preferences ->
                preferences.writeProgression(state)
            }
        }
        ZumoStepWidgetProvider.requestUpdate(context)
    }

    // Progression, any new reward events and the widget step cache are written in one edit, so
    // they become visible together. This method does not take stateLock itself.
    internal suspend fun commitStepSnapshot(
        context: Context,
        update: ProgressionUpdate,
        snapshot: StepSnapshot,
        dailyGoal: Long
    ) {
        context.dataStore.edit { preferences ->
            preferences.writeProgression(update.state)
            if (update.events.isNotEmpty()) {
                // Appends to the events already queued instead of replacing them, so events not
                // yet acknowledged are kept.
                val currentEvents = decodeEvents(preferences[PENDING_REWARD_EVENTS_KEY].orEmpty())
                preferences[PENDING_REWARD_EVENTS_KEY] = encodeEvents(currentEvents + update.events)
            }
            WidgetStepCache.put(preferences, snapshot, dailyGoal)
        }
        ZumoStepWidgetProvider.requestUpdate(context)
    }

    fun getPendingEvents(context: Context): Flow<List<RewardEvent>> = context.dataStore.data.map { preferences ->
        decodeEvents(preferences[PENDING_REWARD_EVENTS_KEY].orEmpty())
    }

    suspend fun addPendingEvents(context: Context, newEvents: List<RewardEvent>) {
        // An empty list skips the edit, so nothing is rewritten.
        if (newEvents.isEmpty()) return
        context.dataStore.edit { prefs ->
            val currentList = decodeEvents(prefs[PENDING_REWARD_EVENTS_KEY].orEmpty())
            prefs[PENDING_REWARD_EVENTS_KEY] = encodeEvents(currentList + newEvents)
        }
    }

    suspend fun acknowledgeEvent(context: Context, eventId: String) {
        context.dataStore.edit { prefs ->
            val currentList = decodeEvents(prefs[PENDING_REWARD_EVENTS_KEY].orEmpty())
            // Drops every queued event with that id. An unknown id leaves the list as it was,
            // though it is still rewritten.
            val newList = currentList.filterNot { it.id == eventId }
            prefs[PENDING_REWARD_EVENTS_KEY] = encodeEvents(newList)
        }
    }

    // Format: "date:goal" entries separated by ","; malformed entries are skipped.
    private fun parseGoalHistory(value: String): Map<String, Long> {
        return if (value.isBlank()) emptyMap() else {
            // "a:100,b:x,c" parses to {a=100}, because "b" has no numeric goal and "c" has no
            // colon. If a date repeats, toMap keeps the last entry.
            value.split(",")
                .mapNotNull { entry ->
                    entry.split(":").takeIf { it.size == 2 }?.let { (date, goal) -> 
                        val d = date.trim()
                        val g = goal.trim().toLongOrNull()
                        if (d.isNotEmpty() && g != null) d to g else null
                    }
                }
                .toMap()
        }
    }

    // Produces the same "date:goal" comma format that parseGoalHistory reads back.
    private fun encodeGoalHistory(history: Map<String, Long>): String = history.entries.joinToString(",") { "${it.key}:${it.value}" }

    // Fields are separated by "|", events by ";;".
    private fun encodeEvents(events: List<RewardEvent>): String {
        // The field order here fixes the indexes that decodeEvents reads, so both must change
        // together.
        return events.joinToString(";;") { e ->
            "${e.id}|${e.type.name}|${e.title}|${e.description}|${e.detail}|${e.badgeText}|${e.currentLevel}|${e.currentStreak}|${e.currentFreezes}|${e.freezesAwarded}"
        }
    }

    private fun decodeEvents(value: String): List<RewardEvent> {
        if (value.isBlank()) return emptyList()
        return value.split(";;").mapNotNull { encoded ->
            val parts = encoded.split("|")
            // Records with fewer than ten fields are dropped, and any fields past the tenth are
            // ignored.
            if (parts.size >= 10) {
                try {
                    // RewardEventType.valueOf throws on an unknown type name, and the catch below
                    // turns that into a dropped event. Unparsable numbers fall back to level 1 and
                    // zero counts, and toBoolean is true only for "true" in any letter case.
                    RewardEvent(
                        id = parts[0],
                        type = RewardEventType.valueOf(parts[1]),
                        title = parts[2],
                        description = parts[3],
                        detail = parts[4],
                        badgeText = parts[5],
                        currentLevel = parts[6].toIntOrNull() ?: 1,
                        currentStreak = parts[7].toLongOrNull() ?: 0L,
                        currentFreezes = parts[8].toLongOrNull() ?: 0L,
                        freezesAwarded = parts[9].toBoolean()
                    )
                } catch (_: Exception) {
                    null
                }
            } else null
        }
    }
}
