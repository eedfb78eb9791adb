/*
 * Turns daily step counts into XP, levels, goal streaks, streak freezes and reward events.
 * calculateProgression is the entry point. On its first run it seeds a ProgressionState from
 * today's steps. On later runs it replays each day from the last processed date up to yesterday
 * through the suspend readers readDay and readWeek, then credits today's new steps and checks the
 * weekly target. getGoalForDate resolves the goal that applied on a past day, getWeekId keys the
 * weekly rewards, and calculateActiveStreak gives a streak that includes today. Each call returns
 * the new state plus that call's rewards, and the caller must pass the returned state into the
 * next call.
 */
package com.meldavel.zumostep

import java.time.LocalDate
import java.time.ZoneId
import java.time.temporal.WeekFields
import java.util.Locale

/**
 * Groups digits according to the device's default locale; it is used to show the goal inside
 * reward descriptions.
 */
fun formatNumber(number: Long): String =
    String.format(Locale.getDefault(), "%,d", number)

/**
 * Builds a week key from the week-based year and week number under German week rules (weeks start
 * on Monday), so week 5 becomes "<year>-W05". Days near New Year can belong to the previous or the
 * next week-based year.
 */
fun getWeekId(date: LocalDate): String {
    val fields = WeekFields.of(Locale.GERMANY)
    val year = date.get(fields.weekBasedYear())
    val week = date.get(fields.weekOfWeekBasedYear())
    return String.format(Locale.ROOT, "%d-W%02d", year, week)
}

/**
 * Gives the streak as shown including today, without storing it. If today was already evaluated,
 * the streak is returned as is. If yesterday was the last evaluated day, one is added when today's
 * goal is met. Any older date means a gap, so the result is 1 or 0. An empty or unparsable date
 * counts as yesterday. Example: streak 4 evaluated yesterday with 10,500 of 10,000 steps gives 5;
 * the same streak evaluated three days ago gives 1.
 */
fun calculateActiveStreak(
    currentStreak: Long,
    lastEvaluatedStreakDate: String,
    displayedTodaySteps: Long,
    dailyGoal: Long,
    today: LocalDate = LocalDate.now(ZoneId.systemDefault()),
): Long {
    val yesterday = today.minusDays(1)
    val lastEvaluated = try {
        if (lastEvaluatedStreakDate.isNotEmpty()) LocalDate.parse(lastEvaluatedStreakDate) else yesterday
    } catch (e: Exception) {
        yesterday
    }

    val goalReached = displayedTodaySteps >= dailyGoal

    var calculatedStreak = currentStreak
    if (lastEvaluated != today) {
        if (lastEvaluated == yesterday) {
            if (goalReached) calculatedStreak += 1
        } else {
            if (goalReached) {
                calculatedStreak = 1
            } else {
                calculatedStreak = 0
            }
        }
    }
    return calculatedStreak
}

/**
 * An exact entry for the day wins. Otherwise the latest entry not after the day is used, and keys
 * that fail to parse are skipped. Example: with {day1: 8000, day5: 10000}, day3 gets 8000, and any
 * day before day1 gets defaultGoal.
 */
private fun getGoalForDate(date: LocalDate, goalHistory: Map<String, Long>, defaultGoal: Long): Long {
    val dateStr = date.toString()
    if (goalHistory.containsKey(dateStr)) {
        return goalHistory.getValue(dateStr)
    }
    // Otherwise use the most recent goal set on or before the date
    val pastGoalEntries = goalHistory.entries.filter {
        try { !LocalDate.parse(it.key).isAfter(date) } catch (e: Exception) { false }
    }
    if (pastGoalEntries.isEmpty()) return defaultGoal
    return pastGoalEntries.maxByOrNull { LocalDate.parse(it.key) }!!.value
}

/**
 * lastProcessedDate must be blank or an ISO date no later than today; a later date throws
 * IllegalArgumentException. XP is 1 per 1,000 steps, and the steps below 1,000 carry over in
 * processedStepRemainder.
 */
suspend fun calculateProgression(
    initialState: ProgressionState,
    currentGoal: Long,
    today: LocalDate,
    realTodaySteps: Long,
    weeklyStepsToday: Long,
    readDay: suspend (LocalDate) -> Long,
    readWeek: suspend (LocalDate) -> Long,
    text: ProgressionText
): ProgressionUpdate {
    val todayStr = today.toString()
    val currentWeekId = getWeekId(today)

    if (initialState.lastProcessedDate.isNotBlank() && LocalDate.parse(initialState.lastProcessedDate).isAfter(today)) {
        throw IllegalArgumentException("Progression date is ahead of the current local date")
    }

    val rewardEvents = mutableListOf<RewardEvent>()

    // First run. Example: 12,345 steps gives 12 XP and a remainder of 345. The stored streak stays
    // 0 and the evaluation date is set to yesterday, so today is only added to the streak when the
    // next day's catch-up evaluates it; bestStreak already reflects it.
    if (initialState.lastProcessedDate.isEmpty()) {
        val initialHistory = mutableMapOf(todayStr to currentGoal)
        val initialRemainder = realTodaySteps % 1000
        val initialXp = realTodaySteps / 1000
        val initialStreak = if (realTodaySteps >= currentGoal) 1L else 0L

        val newInitialState = initialState.copy(
            totalEarnedXp = initialXp,
            processedStepRemainder = initialRemainder,
            lastProcessedDate = todayStr,
            lastProcessedStepsToday = realTodaySteps,
            currentStreak = 0L,
            bestStreak = initialStreak,
            lastEvaluatedStreakDate = today.minusDays(1).toString(),
            dailyGoalHistory = initialHistory,
            streakFreezes = 0L,
            lastAwardedFreezeWeek = "",
            activeWeekRewardTarget = currentGoal * 7,
            activeWeekId = currentWeekId
        )

        if (realTodaySteps >= currentGoal) {
            rewardEvents.add(
                RewardEvent(
                    type = RewardEventType.DAILY_GOAL_REACHED,
                    title = text.get(R.string.reward_daily_goal_title),
                    description = text.get(R.string.reward_daily_goal_desc, formatNumber(currentGoal)),
                    detail = text.get(R.string.reward_streak_detail, 1L),
                    currentStreak = 1L
                )
            )
        }
        return ProgressionUpdate(newInitialState, rewardEvents)
    } else {
        // Recorded level, compared with the recomputed level at the end. 250 XP is level 3.
        var lastDate = try { LocalDate.parse(initialState.lastProcessedDate) } catch (e: Exception) { today }

        var workingLevel = (initialState.totalEarnedXp / 100).toInt() + 1
        var workingXp = initialState.totalEarnedXp
        var workingRemainder = initialState.processedStepRemainder
        var workingStepsToday = initialState.lastProcessedStepsToday

        var workingStreak = initialState.currentStreak
        var workingBest = initialState.bestStreak
        var workingLastEval = initialState.lastEvaluatedStreakDate
        val workingHistory = initialState.dailyGoalHistory.toMutableMap()

        var workingFreezes = initialState.streakFreezes
        var workingAwardedWeek = initialState.lastAwardedFreezeWeek
        var workingWeeklyTarget = initialState.activeWeekRewardTarget
        val workingWeekId = initialState.activeWeekId

        // A new week resets the weekly target from the current goal. Within a week, the target
        // fixed at its start is kept even if the goal changes.
        if (workingWeekId != currentWeekId) {
            workingWeeklyTarget = currentGoal * 7
        }

        // Only the first goal seen today is recorded, so later goal changes on the same day do not
        // overwrite it.
        if (!workingHistory.containsKey(todayStr)) {
            workingHistory[todayStr] = currentGoal
        }

        var daysReachedGoalCount = 0

        // The loop starts at lastDate itself because that day was only partly processed, and it
        // stops before today.
        if (lastDate.isBefore(today)) {
            // Catch up on every day from the last processed date until yesterday
            var checkingDate = lastDate
            while (checkingDate.isBefore(today)) {
                val dayStrId = checkingDate.toString()
                val weekForChecking = getWeekId(checkingDate)

                // Weeks not yet awarded are tested. The current week uses the stored target, and
                // past weeks use that day's goal times 7. Freezes are capped at 4.
                if (workingAwardedWeek != weekForChecking) {
                    val weekTotal = readWeek(checkingDate)
                    val weeklyTargetToTest = if (weekForChecking == currentWeekId) workingWeeklyTarget else getGoalForDate(checkingDate, workingHistory, currentGoal) * 7
                    if (weekTotal >= weeklyTargetToTest) {
                        workingFreezes = minOf(4L, workingFreezes + 1)
                        rewardEvents.add(
                            RewardEvent(
                                type = RewardEventType.WEEKLY_GOAL_REACHED,
                                title = text.get(R.string.reward_weekly_goal_title),
                                description = text.get(R.string.reward_weekly_goal_desc),
                                detail = text.get(R.string.reward_weekly_goal_detail, workingFreezes),
                                currentFreezes = workingFreezes,
                                freezesAwarded = true
                            )
                        )
                        workingAwardedWeek = weekForChecking
                    }
                }

                // On the last processed day only the steps not yet counted earn XP
                val isDayProcessedFirst = (checkingDate == lastDate)
                val rawStepsValue = readDay(checkingDate)
                // On lastDate, only steps beyond those already counted earn XP, with drops clamped
                // to 0. Example: 6,000 counted and 9,400 read gives 3,400; with a remainder of
                // 800, that makes 4,200, which is 4 XP and a remainder of 200.
                val countedToday = if (isDayProcessedFirst) maxOf(0L, rawStepsValue - workingStepsToday) else rawStepsValue
                val totalWithThis = workingRemainder + countedToday
                
                val pastGoalTarget = getGoalForDate(checkingDate, workingHistory, currentGoal)
                
                workingXp += totalWithThis / 1000
                workingRemainder = totalWithThis % 1000
                
                // The goal is judged on the day's full total, not on the new steps only, so
                // readDay is called again for lastDate.
                val totalRecordedToday = if (isDayProcessedFirst) readDay(checkingDate) else rawStepsValue
                if (totalRecordedToday >= pastGoalTarget) {
                    workingStreak += 1
                    workingBest = maxOf(workingBest, workingStreak)
                    daysReachedGoalCount++
                } else if (workingStreak > 0) {
                    if (workingFreezes >= 1) {
                        workingFreezes -= 1
                        rewardEvents.add(
                            RewardEvent(
                                type = RewardEventType.STREAK_FREEZE_USED,
                                title = text.get(R.string.reward_freeze_used_title),
                                description = text.get(R.string.reward_freeze_used_desc),
                                detail = text.get(R.string.reward_freeze_used_detail, workingFreezes),
                                currentFreezes = workingFreezes
                            )
                        )
                    } else {
                        workingStreak = 0
                    }
                }
                // After the loop this holds yesterday, which calculateActiveStreak relies on.
                workingLastEval = dayStrId
                checkingDate = checkingDate.plusDays(1)
            }
            // lastProcessedStepsToday referred to lastDate, so today's counting starts from zero.
            workingStepsToday = 0L
        }

        // One goal day in the catch-up gives a single event, and several give one summary event
        // with the count. Both describe the current goal, not the past one.
        if (daysReachedGoalCount == 1) {
            rewardEvents.add(
                RewardEvent(
                    type = RewardEventType.DAILY_GOAL_REACHED,
                    title = text.get(R.string.reward_daily_goal_title),
                    description = text.get(R.string.reward_daily_goal_desc, formatNumber(currentGoal)),
                    detail = text.get(R.string.reward_streak_detail, workingStreak),
                    currentStreak = workingStreak
                )
            )
        } else if (daysReachedGoalCount > 1) {
            rewardEvents.add(
                RewardEvent(
                    type = RewardEventType.DAILY_GOAL_REACHED,
                    title = text.get(R.string.reward_summary_title),
                    description = text.get(R.string.reward_summary_desc, daysReachedGoalCount),
                    detail = text.get(R.string.reward_streak_detail, workingStreak),
                    currentStreak = workingStreak
                )
            )
        }

        // Uses the steps counted before this call, so the daily event fires only on the call where
        // today's total first reaches the goal.
        val isDailyGoalMetBeforeScan = workingStepsToday >= currentGoal
        // Today's new steps earn XP the same way, with the remainder carried over.
        val diffToday = maxOf(0L, realTodaySteps - workingStepsToday)
        if (diffToday > 0) {
            val ptsToday = workingRemainder + diffToday
            workingXp += ptsToday / 1000
            workingRemainder = ptsToday % 1000
            workingStepsToday = realTodaySteps
        }

        if (!isDailyGoalMetBeforeScan && realTodaySteps >= currentGoal) {
            // Streak is only shown including today; the stored streak covers the evaluated days
            val activeStreak = calculateActiveStreak(workingStreak, workingLastEval, realTodaySteps, currentGoal, today)
            rewardEvents.add(
                RewardEvent(
                    type = RewardEventType.DAILY_GOAL_REACHED,
                    title = text.get(R.string.reward_daily_goal_title),
                    description = text.get(R.string.reward_daily_goal_desc, formatNumber(currentGoal)),
                    detail = text.get(R.string.reward_streak_detail, activeStreak),
                    currentStreak = activeStreak
                )
            )
        }

        // The current week's freeze is granted at most once, because lastAwardedFreezeWeek is then
        // set to this week.
        if (workingAwardedWeek != currentWeekId && weeklyStepsToday >= workingWeeklyTarget) {
            workingFreezes = minOf(4L, workingFreezes + 1)
            rewardEvents.add(
                RewardEvent(
                    type = RewardEventType.WEEKLY_GOAL_REACHED,
                    title = text.get(R.string.reward_weekly_goal_title),
                    description = text.get(R.string.reward_weekly_goal_desc),
                    detail = text.get(R.string.reward_weekly_goal_detail, workingFreezes),
                    currentFreezes = workingFreezes,
                    freezesAwarded = true
                )
            )
            workingAwardedWeek = currentWeekId
        }

        // The level is capped at 10. One event reports the final level even when several levels
        // were gained at once.
        val freshCalculatedLevel = ((workingXp / 100).toInt() + 1).coerceAtMost(10)
        if (freshCalculatedLevel > workingLevel && freshCalculatedLevel < 11) {
            rewardEvents.add(
                RewardEvent(
                    type = RewardEventType.LEVEL_UP,
                    title = text.get(R.string.reward_level_up_title),
                    description = text.get(R.string.reward_level_up_desc, freshCalculatedLevel),
                    detail = text.get(R.string.reward_level_up_detail),
                    currentLevel = freshCalculatedLevel
                )
            )
        }

        // activeWeekId is always set to the current week, so the kept target stays until the week
        // changes.
        val finalUpdatedState = ProgressionState(
            totalEarnedXp = workingXp,
            processedStepRemainder = workingRemainder,
            lastProcessedDate = todayStr,
            lastProcessedStepsToday = workingStepsToday,
            currentStreak = workingStreak,
            bestStreak = workingBest,
            lastEvaluatedStreakDate = workingLastEval,
            dailyGoalHistory = workingHistory,
            streakFreezes = workingFreezes,
            lastAwardedFreezeWeek = workingAwardedWeek,
            activeWeekRewardTarget = workingWeeklyTarget,
            activeWeekId = currentWeekId
        )

        return ProgressionUpdate(finalUpdatedState, rewardEvents)
    }
}
