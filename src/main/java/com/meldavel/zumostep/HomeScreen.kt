/*
 * Builds the home screen: today's steps against the daily goal, the week's total against a weekly
 * goal, seven rolling day bars, the streak and the level. It also defines the card, title, streak,
 * bar and day-label helpers that the progress screen reuses. Step data is first read from the
 * cached snapshot, then refreshed from Health Connect on each resume in a job that is cancelled on
 * pause. A permission grant starts its own refresh. The goal, progression and pending reward
 * events come from UserPreferences as flows, and the first pending event is shown in a dialog that
 * only its confirm button can close.
 */
package com.meldavel.zumostep

import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.compose.LocalLifecycleOwner
import com.meldavel.zumostep.data.OnlineProfileRepository
import com.meldavel.zumostep.ui.theme.ActivityGold
import com.meldavel.zumostep.ui.theme.trackColor
import java.time.DayOfWeek
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

@Composable
fun HomeScreen(modifier: Modifier = Modifier, onOpenProgress: () -> Unit) {
    val context = LocalContext.current
    val lifecycleOwner = LocalLifecycleOwner.current
    val scope = rememberCoroutineScope()
    // Remembered, so the same repository instance goes to every resume sync and to the refresh
    // after a grant.
    val onlineRepo = remember { OnlineProfileRepository(context) }

    val weekData = remember { mutableStateOf(WeekData()) }
    val rollingStepData = remember { mutableStateOf(RollingStepData()) }
    // Both start true so the grant button does not flash before the first inspection.
    val isHealthConnectAvailable = remember { mutableStateOf(true) }
    val hasPermission = remember { mutableStateOf(true) }
    // Added to today's steps, the week total and the level progress. Only the debug boost button
    // changes it, and it goes back to 0 when the screen leaves composition.
    var debugOffset by remember { mutableLongStateOf(0L) }
    var showGoalDialog by remember { mutableStateOf(false) }

    val dailyGoal by remember { UserPreferences.getDailyGoal(context) }
        .collectAsState(initial = UserPreferences.DEFAULT_DAILY_GOAL)
    val progression by remember { UserPreferences.getProgressionState(context) }
        .collectAsState(initial = ProgressionState())
    val pendingEvents by remember { UserPreferences.getPendingEvents(context) }
        .collectAsState(initial = emptyList())

    // The cached snapshot first, so the figures show before Health Connect answers.
    LaunchedEffect(Unit) {
        HomeScreenMapFlow(context.dataStore.data).collect(HomeSnapshotCollector(weekData, rollingStepData))
    }

    // Keyed on the lifecycle owner, so the observer and the job holder are built again if the
    // owner changes.
    DisposableEffect(lifecycleOwner) {
        // A holder shared by the observer and the disposal helper. Each resume cancels the
        // previous sync before launching a new one, so resumes do not leave older syncs running
        // beside the new one.
        val refreshJob = AtomicReference<Job?>()
        val observer = LifecycleEventObserver { _, event ->
            when (event) {
                Lifecycle.Event.ON_RESUME -> {
                    refreshJob.get()?.cancel()
                    refreshJob.set(scope.launch {
                        // The launched coroutine passes its own scope as the first argument,
                        // followed by the availability, permission and both step states.
                        homeScreenHealthSync(
                            this,
                            context,
                            onlineRepo,
                            isHealthConnectAvailable,
                            hasPermission,
                            weekData,
                            rollingStepData
                        )
                    })
                }
                // Pausing cancels the running sync, and the next resume starts a new one.
                Lifecycle.Event.ON_PAUSE -> refreshJob.get()?.cancel()
                else -> Unit
            }
        }
        lifecycleOwner.lifecycle.addObserver(observer)
        // A DisposableEffect must end with its dispose result, which homeScreenDisposable builds
        // from the job holder, the owner and the observer.
        homeScreenDisposable(refreshJob, lifecycleOwner, observer)
    }

    // The callback receives the set of granted permissions. Only when the steps permission is in
    // it does the screen set hasPermission and refresh at once, without waiting for the next
    // resume. A denial leaves the grant button on screen.
    val permissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        if (HealthAccess.stepsPermission in granted) {
            hasPermission.value = true
            scope.launch { refreshAfterPermissionGranted(context, onlineRepo, weekData, rollingStepData) }
        }
    }

    val week = weekData.value
    // debugOffset is added after the lookup, so a missing day entry plus one 1000 boost shows
    // 1000.
    val todaySteps = week.dailySteps.getOrElse(week.currentDayIndex) { 0L } + debugOffset
    val todayProgress = StepProgress(todaySteps, dailyGoal)
    val weeklyGoal = weeklyStepGoal(dailyGoal, progression)
    val weekProgress = StepProgress(week.totalSteps + debugOffset, weeklyGoal)
    val activeStreak = calculateActiveStreak(
        progression.currentStreak,
        progression.lastEvaluatedStreakDate,
        todaySteps,
        dailyGoal
    )
    val levelProgress = homeLevelProgress(progression, debugOffset)

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        // The button shows when Health Connect is unavailable or the permission is missing, and in
        // both cases it only requests the permission.
        if (!isHealthConnectAvailable.value || !hasPermission.value) {
            Button(
                onClick = { permissionLauncher.launch(setOf(HealthAccess.stepsPermission)) },
                modifier = Modifier.fillMaxWidth(),
                shape = RoundedCornerShape(12.dp),
                colors = ButtonDefaults.buttonColors(
                    containerColor = ActivityGold,
                    contentColor = MaterialTheme.colorScheme.background
                ),
                content = grantPermissionButtonContent
            )
        }

        // The whole card opens the goal dialog. HomeCard applies this modifier after its clip and
        // background, so the ripple stays inside the rounded card.
        HomeCard(Modifier.clickable { showGoalDialog = true }, titleResId = R.string.today) {
            Row(verticalAlignment = Alignment.Bottom) {
                Text(
                    formatNumber(todaySteps),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold,
                    style = MaterialTheme.typography.displaySmall
                )
                Text(
                    " " + stringResource(R.string.steps_unit),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    modifier = Modifier.padding(bottom = 6.dp)
                )
            }
            // The bar turns gold once percent reaches 100 and uses the primary color below that.
            HomeProgressBar(todayProgress.fraction, if (todayProgress.percent >= 100) ActivityGold else MaterialTheme.colorScheme.primary)
            Text(
                stringResource(R.string.today_steps_progress, formatNumber(todaySteps), formatNumber(dailyGoal)),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium
            )
            // Shows either the reached message or the remaining count: a goal of 8000 with 5500
            // steps shows 2500. The else branch runs only below the goal, so the difference is
            // always positive.
            if (todaySteps >= dailyGoal) {
                Text(stringResource(R.string.daily_goal_reached), color = ActivityGold, fontWeight = FontWeight.Bold)
            } else {
                Text(
                    stringResource(R.string.remaining_steps_today, formatNumber(dailyGoal - todaySteps)),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        HomeCard(titleResId = R.string.this_week) {
            HomeProgressBar(weekProgress.fraction, MaterialTheme.colorScheme.tertiary)
            Text(
                stringResource(
                    R.string.weekly_steps_progress,
                    formatNumber(weekProgress.steps),
                    formatNumber(weeklyGoal)
                ),
                color = MaterialTheme.colorScheme.onBackground,
                style = MaterialTheme.typography.bodyMedium
            )
            // The rolling bars use the rolling data as it is, without debugOffset.
            RollingStepBars(rollingStepData.value, dailyGoal)
        }

        StreakCard(activeStreak)

        // Tapping the level card calls onOpenProgress, and the caller decides where that leads.
        HomeCard(Modifier.clickable(onClick = onOpenProgress)) {
            LevelTitle(levelProgress)
            HomeProgressBar(levelProgress.fraction, ActivityGold)
            // At max level the XP line is hidden and only the title and bar remain.
            if (!levelProgress.isMaxLevel) {
                Text(
                    stringResource(R.string.xp_progress, levelProgress.currentXp),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall
                )
            }
        }

        // Debug builds only. The boost adds 1000 steps to the figures on screen, and the second
        // button queues a level-up reward event built from the current level, which the reward
        // dialog below then shows.
        if (BuildConfig.DEBUG) {
            Row {
                TextButton(onClick = { debugOffset += 1000 }) { debugStepBoostLabel() }
                TextButton(
                    onClick = {
                        scope.launch {
                            UserPreferences.addPendingEvents(
                                context,
                                listOf(
                                    RewardEvent(
                                        type = RewardEventType.LEVEL_UP,
                                        title = context.getString(R.string.reward_level_up_title),
                                        description = context.getString(R.string.reward_level_up_desc, levelProgress.level),
                                        detail = context.getString(R.string.reward_level_up_detail),
                                        badgeText = context.getString(R.string.level_label, levelProgress.level),
                                        currentLevel = levelProgress.level
                                    )
                                )
                            )
                        }
                    }
                ) { testDialogLabel() }
            }
        }
    }

    // onSave closes the dialog before the save coroutine runs, so closing does not wait for the
    // write. The card keeps the old goal until the dailyGoal flow emits the new one.
    if (showGoalDialog) {
        DailyGoalDialog(
            currentGoal = dailyGoal,
            onDismiss = { showGoalDialog = false },
            onSave = { newGoal ->
                showGoalDialog = false
                scope.launch { setDailyGoalFromHomeScreen(context, newGoal) }
            }
        )
    }

    // Only the first pending event is shown. Another event appears once this one is no longer
    // first in the list.
    val activeRewardEvent = pendingEvents.firstOrNull()
    if (activeRewardEvent != null) {
        // onDismissRequest does nothing, so tapping outside or pressing back keeps the dialog
        // open, and only the confirm button calls acknowledgeRewardEvent.
        AlertDialog(
            onDismissRequest = {},
            title = {
                Text(activeRewardEvent.title, color = ActivityGold, fontWeight = FontWeight.Bold)
            },
            text = {
                Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The badge and the detail line appear only for non-empty strings, while the
                    // description is always shown.
                    if (activeRewardEvent.badgeText.isNotEmpty()) {
                        Text(
                            activeRewardEvent.badgeText,
                            color = MaterialTheme.colorScheme.background,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(8.dp))
                                .background(ActivityGold)
                                .padding(horizontal = 8.dp, vertical = 2.dp)
                        )
                    }
                    Text(activeRewardEvent.description, color = MaterialTheme.colorScheme.onBackground)
                    if (activeRewardEvent.detail.isNotEmpty()) {
                        Text(activeRewardEvent.detail, color = MaterialTheme.colorScheme.onSurfaceVariant)
                    }
                }
            },
            confirmButton = {
                Button(
                    onClick = { scope.launch { acknowledgeRewardEvent(context, activeRewardEvent) } },
                    colors = ButtonDefaults.buttonColors(
                        containerColor = ActivityGold,
                        contentColor = MaterialTheme.colorScheme.background
                    ),
                    content = confirmButtonContent
                )
            },
            containerColor = MaterialTheme.colorScheme.surface
        )
    }
}

/**
 * The shared card: full width, a rounded surface background, 16 dp padding, 8 dp between children
 * and an optional title from a string resource. The caller's modifier is applied between the
 * background and the padding, so a clickable covers the whole card, padding included, and stays
 * clipped.
 */
@Composable
internal fun HomeCard(
    modifier: Modifier = Modifier,
    titleResId: Int? = null,
    content: @Composable ColumnScope.() -> Unit
) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surface)
            .then(modifier)
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        titleResId?.let {
            Text(
                stringResource(it),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.titleSmall
            )
        }
        content()
    }
}

/**
 * The level, or the cap's own label once it is reached.
 */
@Composable
internal fun LevelTitle(levelProgress: LevelProgress, modifier: Modifier = Modifier) {
    Text(
        if (levelProgress.isMaxLevel) {
            stringResource(R.string.level_max_label)
        } else {
            stringResource(R.string.level_label, levelProgress.level)
        },
        color = MaterialTheme.colorScheme.onBackground,
        fontWeight = FontWeight.Bold,
        style = MaterialTheme.typography.titleMedium,
        modifier = modifier
    )
}

/**
 * The streak including today; Progress adds the best streak below it.
 */
@Composable
internal fun StreakCard(activeStreak: Long, extra: @Composable ColumnScope.() -> Unit = {}) {
    HomeCard(titleResId = R.string.streak_title) {
        Text(
            stringResource(R.string.streak_days, activeStreak),
            color = ActivityGold,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )
        extra()
    }
}

@Composable
internal fun HomeProgressBar(fraction: Float, color: Color) {
    // The progress is passed as a lambda that the bar reads when it draws. The empty
    // drawStopIndicator draws no stop dot at the end of the track.
    LinearProgressIndicator(
        progress = { fraction },
        modifier = Modifier
            .fillMaxWidth()
            .height(8.dp)
            .clip(RoundedCornerShape(4.dp)),
        color = color,
        trackColor = trackColor,
        drawStopIndicator = {}
    )
}

/**
 * Maps each weekday to its short label resource, Monday through Sunday. The when covers every
 * DayOfWeek value.
 */
internal fun dayLabelRes(day: DayOfWeek): Int = when (day) {
    DayOfWeek.MONDAY -> R.string.day_mo
    DayOfWeek.TUESDAY -> R.string.day_di
    DayOfWeek.WEDNESDAY -> R.string.day_mi
    DayOfWeek.THURSDAY -> R.string.day_do
    DayOfWeek.FRIDAY -> R.string.day_fr
    DayOfWeek.SATURDAY -> R.string.day_sa
    DayOfWeek.SUNDAY -> R.string.day_so
}

/**
 * Seven bars, oldest first; a day that reached the goal is drawn in gold.
 */
@Composable
internal fun RollingStepBars(rolling: RollingStepData, dailyGoal: Long) {
    // All bars share one scale: the larger of the goal and the highest day, and at least 1 so the
    // division below never divides by zero. With a goal of 8000 and a best day of 12000, that day
    // fills its bar and an 8000 day fills two thirds.
    val scale = maxOf(dailyGoal, rolling.dailySteps.maxOrNull() ?: 0L).coerceAtLeast(1L)
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .height(96.dp)
            .padding(top = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(6.dp)
    ) {
        // Iterates the dates rather than the steps, and a date with no step entry counts as 0.
        rolling.dates.forEachIndexed { index, date ->
            val steps = rolling.dailySteps.getOrElse(index) { 0L }
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxHeight(),
                horizontalAlignment = Alignment.CenterHorizontally
            ) {
                // The outer box is the full track, and the inner box rises from its bottom to the
                // day's share of the scale.
                Box(
                    modifier = Modifier
                        .weight(1f)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(6.dp))
                        .background(trackColor),
                    contentAlignment = Alignment.BottomCenter
                ) {
                    Box(
                        Modifier
                            .fillMaxWidth()
                            .fillMaxHeight(steps.toFloat() / scale)
                            .background(if (steps >= dailyGoal) ActivityGold else MaterialTheme.colorScheme.primary)
                    )
                }
                Spacer(Modifier.height(4.dp))
                // The last date, the newest day, gets a gold label.
                Text(
                    stringResource(dayLabelRes(date.dayOfWeek)),
                    color = if (index == rolling.dates.lastIndex) ActivityGold else MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
        }
    }
}
