/*
 * Draws the progress screen: the avatar and XP bar for the level, the active and best streak, four
 * streak-freeze slots and a collapsible explanation panel. Progression state and the daily goal
 * come from UserPreferences as flows. The week's steps come from collecting the cached home
 * snapshot into local states, using the same pair of states and collector that HomeScreen uses.
 * Every figure is derived again on each recomposition from these values, and nothing is written
 * back. A non-null previewLevel replaces only the level card's data; the streak and freeze cards
 * still read the stored progression.
 */
package com.meldavel.zumostep

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.FilterQuality
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.imageResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.meldavel.zumostep.ui.theme.ActivityGold
import com.meldavel.zumostep.ui.theme.trackColor

@Composable
fun AvatarDetailScreen(modifier: Modifier = Modifier, previewLevel: Int? = null) {
    val context = LocalContext.current
    // These holders are handed to HomeSnapshotCollector below. remember keeps the same holders
    // across recompositions, so values written into them reach this composition instead of going
    // to a new empty WeekData each time.
    val weekData = remember { mutableStateOf(WeekData()) }
    val rollingStepData = remember { mutableStateOf(RollingStepData()) }
    var expanded by remember { mutableStateOf(false) }

    // remember keeps one flow object, so collectAsState keeps collecting it instead of being
    // handed a fresh flow on every recomposition. A default ProgressionState is shown until the
    // first value arrives.
    val progression by remember { UserPreferences.getProgressionState(context) }
        .collectAsState(initial = ProgressionState())
    val dailyGoal by remember { UserPreferences.getDailyGoal(context) }
        .collectAsState(initial = UserPreferences.DEFAULT_DAILY_GOAL)

    // Keyed on Unit, so the collection starts once when the screen enters composition and is
    // cancelled when it leaves.
    LaunchedEffect(Unit) {
        HomeScreenMapFlow(context.dataStore.data).collect(HomeSnapshotCollector(weekData, rollingStepData))
    }

    // A preview level shows the start of that level.
    val levelProgress = previewLevel?.let { LevelProgress((it - 1) * 100L) } ?: homeLevelProgress(progression)
    val week = weekData.value
    // Today's steps are the week's entry at currentDayIndex, or 0 when the list has no entry at
    // that index, as can happen before the first snapshot is read.
    val activeStreak = calculateActiveStreak(
        progression.currentStreak,
        progression.lastEvaluatedStreakDate,
        week.dailySteps.getOrElse(week.currentDayIndex) { 0L },
        dailyGoal
    )

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp)
    ) {
        Text(
            stringResource(R.string.progress_title),
            color = MaterialTheme.colorScheme.onBackground,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.headlineSmall
        )

        HomeCard(titleResId = R.string.avatar_title) {
            // FilterQuality.None scales the bitmap up to 160 dp without smoothing, which keeps its
            // hard pixel edges. getAlienAvatarResId clamps the level to 1..10, so any level above
            // 10 shows the level-10 image.
            Image(
                bitmap = ImageBitmap.imageResource(getAlienAvatarResId(levelProgress.level)),
                contentDescription = stringResource(R.string.cd_avatar),
                filterQuality = FilterQuality.None,
                modifier = Modifier
                    .size(160.dp)
                    .align(Alignment.CenterHorizontally)
            )
            Row(verticalAlignment = Alignment.CenterVertically) {
                LevelTitle(levelProgress, Modifier.weight(1f))
                // At the cap a gold max label sits at the end of the row, while LevelTitle itself
                // also switches to its own max wording.
                if (levelProgress.isMaxLevel) {
                    Text(stringResource(R.string.max_level), color = ActivityGold, fontWeight = FontWeight.Bold)
                }
            }
            HomeProgressBar(levelProgress.fraction, ActivityGold)
            // Unlike the level card on Home, this XP line stays visible at max level.
            Text(
                stringResource(R.string.xp_progress, levelProgress.currentXp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        // The trailing lambda fills StreakCard's extra slot and places the best streak under the
        // active streak.
        StreakCard(activeStreak) {
            Text(
                stringResource(R.string.best_streak, progression.bestStreak),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodySmall
            )
        }

        HomeCard(titleResId = R.string.streak_freeze_title) {
            Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                // There are always four slots, and a slot is filled when its index is below the
                // stored freeze count. With 2 freezes, slots 0 and 1 are filled and 2 and 3 are
                // empty. A count above 4 still shows only four filled slots.
                repeat(4) { slot ->
                    val available = slot < progression.streakFreezes
                    Column(
                        modifier = Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally
                    ) {
                        Box(
                            Modifier
                                .size(32.dp)
                                .clip(CircleShape)
                                .background(if (available) MaterialTheme.colorScheme.primary else trackColor)
                                .border(1.dp, MaterialTheme.colorScheme.primary, CircleShape)
                        )
                        Text(
                            stringResource(if (available) R.string.freeze_slot_available else R.string.freeze_slot_empty),
                            color = if (available) MaterialTheme.colorScheme.onBackground else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontSize = 10.sp,
                            textAlign = TextAlign.Center
                        )
                    }
                }
            }
        }

        HomeCard {
            // The whole header row toggles the panel. clip comes before clickable, so the ripple
            // stays inside the rounded corners.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { expanded = !expanded },
                verticalAlignment = Alignment.CenterVertically
            ) {
                Column(Modifier.weight(1f)) {
                    Text(
                        stringResource(R.string.explanation_panel_title),
                        color = MaterialTheme.colorScheme.onBackground,
                        fontWeight = FontWeight.Bold
                    )
                    Text(
                        stringResource(R.string.explanation_panel_summary),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodySmall
                    )
                }
                // The arrow and its content description both follow expanded, so a screen reader
                // announces the action the next tap will take.
                Icon(
                    if (expanded) Icons.Default.KeyboardArrowUp else Icons.Default.KeyboardArrowDown,
                    contentDescription = stringResource(if (expanded) R.string.cd_collapse else R.string.cd_expand),
                    tint = MaterialTheme.colorScheme.primary
                )
            }
            if (expanded) {
                // Four title and body pairs in a fixed order. forEach destructures each pair and
                // shows a gold title with its body text below it.
                listOf(
                    R.string.explanation_xp_title to R.string.explanation_xp_body,
                    R.string.explanation_streak_title to R.string.explanation_streak_body,
                    R.string.explanation_freeze_title to R.string.explanation_freeze_body,
                    R.string.explanation_avatar_title to R.string.explanation_avatar_body,
                ).forEach { (title, body) ->
                    Text(stringResource(title), color = ActivityGold, fontWeight = FontWeight.Bold)
                    Text(stringResource(body), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
            }
        }
    }
}
