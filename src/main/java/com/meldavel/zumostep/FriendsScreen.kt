/*
 * Shows the friends list as a leaderboard that ranks the stored friends together with the user's
 * own row, above a form to add a friend by username and a share section. Friends come from
 * FriendsRepository's flow, the user's identity from OnlineProfileStore and the user's own step
 * figures from the cached home snapshot. A non-null previewFriends replaces the stored list both
 * for display and for the first refresh. Add, refresh and remove run in coroutines launched from
 * this screen, and the screen learns their outcome only by reading the mutable states it hands
 * them: busy flags, the offline notice and the add error's resource id. The ranking order is
 * recomputed from the chosen mode on every recomposition.
 */
package com.meldavel.zumostep

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.ButtonDefaults
import androidx.compose.material3.IconButton
import androidx.compose.material3.LinearProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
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
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldavel.zumostep.data.FriendsRepository
import com.meldavel.zumostep.data.OnlineIdentity
import com.meldavel.zumostep.data.OnlineProfileStore
import com.meldavel.zumostep.ui.theme.ActivityGold

import java.time.Instant
import java.time.ZoneId

import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch

@Composable
fun FriendsScreen(modifier: Modifier = Modifier, previewFriends: List<FriendUiModel>? = null) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // remember keeps one repository instance, so the LaunchedEffect keyed on it runs once instead
    // of restarting whenever the screen recomposes.
    val friendsRepo = remember { FriendsRepository(context) }
    val storedFriends by friendsRepo.friendsFlow.collectAsState(initial = emptyList())
    val identity by remember { OnlineProfileStore(context).identityFlow }.collectAsState(initial = OnlineIdentity())
    // Null until the first snapshot arrives, and until then the user's own row falls back to an
    // empty WeekData.
    val snapshot by remember { HomeScreenMapFlow(context.dataStore.data) }.collectAsState(initial = null)
    // A non-null previewFriends wins even when it is empty, and then hides the stored friends
    // entirely.
    val activeFriendsList = previewFriends ?: storedFriends

    val usernameInput = remember { mutableStateOf("") }
    val isAddingFriend = remember { mutableStateOf(false) }
    val isRefreshing = remember { mutableStateOf(false) }
    val isOfflineNoticeVisible = remember { mutableStateOf(false) }
    // Holds a string resource id for the add error, or null when there is none. Typing in the
    // field resets it to null.
    val addErrorResId = remember { mutableStateOf<Int?>(null) }
    var rankingMode by remember { mutableStateOf(RankingMode.Today) }

    // The refreshing flag is set before the helper runs, so the progress bar is shown for the
    // whole refresh. first() takes only the stored list's first emission, so the refresh works on
    // that one copy and not on later changes to the list.
    LaunchedEffect(friendsRepo) {
        isRefreshing.value = true
        friendsRefreshCoroutine(friendsRepo, previewFriends ?: friendsRepo.friendsFlow.first(), isRefreshing, isOfflineNoticeVisible)
    }

    // The own row uses the cached snapshot only while it is for today in this zone.
    val ownWeek = snapshot?.takeIf { snapshotIsCurrent(it, Instant.now(), ZoneId.systemDefault()) }?.week ?: WeekData()
    // The user's row uses today's entry and the week total. The average divides the total by the
    // days elapsed, today included: with currentDayIndex 2 and 9000 steps it is 3000. Integer
    // division drops any remainder.
    val ownRow = FriendUiModel(
        userId = identity.userId,
        username = identity.username,
        todaySteps = ownWeek.dailySteps.getOrElse(ownWeek.currentDayIndex) { 0L },
        weekSteps = ownWeek.totalSteps,
        weekAverage = ownWeek.totalSteps / (ownWeek.currentDayIndex + 1)
    )
    // Each row is paired with a flag that marks the user's own row. sortedByDescending is stable,
    // so friends with equal counts keep their stored order, and the own row, appended last, ranks
    // after any friend it ties with. Friends at 5000 and 8000 with the user at 5000 give 8000,
    // then 5000 for the friend, then 5000 for the user.
    val rankedRows = (activeFriendsList.map { it to false } + (ownRow to true))
        .sortedByDescending { (friend, _) -> if (rankingMode == RankingMode.Today) friend.todaySteps else friend.weekSteps }

    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(horizontal = 20.dp, vertical = 24.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                text = stringResource(R.string.friends_title),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall,
                modifier = Modifier.weight(1f)
            )
            // Counts only friends, not the user's own row.
            Text(
                text = stringResource(R.string.friends_count, activeFriendsList.size),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 13.sp
            )
        }

        Column(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(16.dp))
                .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
                .border(1.dp, Color(0xFF1E324D), RoundedCornerShape(16.dp))
                .padding(16.dp)
        ) {
            Text(
                text = stringResource(R.string.friends_add_section),
                color = ActivityGold,
                fontWeight = FontWeight.Bold,
                fontSize = 13.sp
            )
            Spacer(Modifier.height(10.dp))
            Row(verticalAlignment = Alignment.CenterVertically) {
                OutlinedTextField(
                    value = usernameInput.value,
                    onValueChange = {
                        usernameInput.value = it
                        addErrorResId.value = null
                    },
                    placeholder = friendsUsernamePlaceholder,
                    singleLine = true,
                    modifier = Modifier.weight(1f)
                )
                Spacer(Modifier.width(8.dp))
                // The busy flag is set before the launch, which disables the button at once so a
                // second tap cannot start a parallel add. The helper receives the input, busy,
                // offline and error states.
                Button(
                    onClick = {
                        isAddingFriend.value = true
                        scope.launch {
                            friendAddCoroutine(friendsRepo, usernameInput, isAddingFriend, isOfflineNoticeVisible, addErrorResId)
                        }
                    },
                    enabled = !isAddingFriend.value,
                    shape = RoundedCornerShape(12.dp),
                    colors = ButtonDefaults.buttonColors(
                        containerColor = MaterialTheme.colorScheme.primary.copy(alpha = 0.15f),
                        contentColor = MaterialTheme.colorScheme.primary
                    )
                ) {
                    plusBadge()
                    Spacer(Modifier.width(4.dp))
                    Text(text = stringResource(R.string.friends_add_button), fontWeight = FontWeight.Bold)
                }
            }
            // The error line exists only while an error resource id is set.
            addErrorResId.value?.let { errorResId ->
                Spacer(Modifier.height(6.dp))
                Text(
                    text = stringResource(errorResId),
                    color = MaterialTheme.colorScheme.error,
                    fontSize = 12.sp
                )
            }
        }

        Text(
            text = stringResource(R.string.friends_your_friends),
            color = ActivityGold,
            fontWeight = FontWeight.Bold,
            fontSize = 13.sp
        )
        if (isRefreshing.value) {
            LinearProgressIndicator(modifier = Modifier.fillMaxWidth(), color = MaterialTheme.colorScheme.primary)
        }
        // The offline notice shows only when there is a list for it to refer to. With no friends,
        // the empty state is shown instead.
        if (isOfflineNoticeVisible.value && activeFriendsList.isNotEmpty()) {
            Text(
                text = stringResource(R.string.friend_offline_notice),
                color = MaterialTheme.colorScheme.error,
                fontSize = 12.sp
            )
        }

        // With no friends the empty state replaces the whole ranking, so the user's own row is not
        // listed on its own.
        if (activeFriendsList.isEmpty()) {
            Column(
                modifier = Modifier
                    .fillMaxWidth()
                    .padding(vertical = 16.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
                verticalArrangement = Arrangement.spacedBy(6.dp)
            ) {
                friendsIconBadge()
                Text(
                    text = stringResource(R.string.friends_empty_title),
                    color = MaterialTheme.colorScheme.onBackground,
                    fontWeight = FontWeight.Bold
                )
                Text(
                    text = stringResource(R.string.friends_empty_desc),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 12.sp
                )
            }
        } else {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Row(
                    modifier = Modifier
                        .clip(RoundedCornerShape(10.dp))
                        .background(MaterialTheme.colorScheme.surfaceVariant)
                ) {
                    // The mode switch is a pair of clickable texts. Tapping one sets rankingMode,
                    // and rankedRows is sorted again by that mode on the next recomposition.
                    RankingMode.entries.forEach { mode ->
                        val selected = mode == rankingMode
                        Text(
                            text = stringResource(if (mode == RankingMode.Today) R.string.ranking_today else R.string.ranking_week),
                            color = if (selected) MaterialTheme.colorScheme.onSecondary else MaterialTheme.colorScheme.onSurfaceVariant,
                            fontWeight = FontWeight.Bold,
                            fontSize = 12.sp,
                            modifier = Modifier
                                .clip(RoundedCornerShape(10.dp))
                                .background(if (selected) MaterialTheme.colorScheme.secondary else Color.Transparent)
                                .clickable { rankingMode = mode }
                                .padding(horizontal = 14.dp, vertical = 6.dp)
                        )
                    }
                }
                Spacer(Modifier.weight(1f))
                Text(
                    text = stringResource(R.string.friend_week_rolling),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    fontSize = 11.sp
                )
            }
            // The rank is the 1-based position in the sorted list, so equal step counts still get
            // distinct ranks.
            rankedRows.forEachIndexed { index, (friend, isSelf) ->
                FriendRankingRow(index + 1, friend, isSelf) {
                    // Removal runs in the screen's coroutine scope, so it is cancelled if the
                    // screen leaves composition before it finishes.
                    scope.launch { friendRemoveCoroutine(friendsRepo, friend) }
                }
            }
        }

        ShareZumoStepSection()
    }
}

/**
 * One leaderboard row holds the rank, the name with a tag for the user, the daily average, and
 * today's and this week's figures. The user's own row gets a gold border and an empty 32 dp spacer
 * where friends have a remove button, so the figure columns line up across all rows.
 */
@Composable
private fun FriendRankingRow(rank: Int, friend: FriendUiModel, isSelf: Boolean, onRemove: () -> Unit) {
    Row(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(MaterialTheme.colorScheme.surface)
            .border(1.dp, if (isSelf) ActivityGold.copy(alpha = 0.5f) else Color(0xFF1E324D), RoundedCornerShape(14.dp))
            .padding(horizontal = 12.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically
    ) {
        // Only rank 1 is drawn in gold.
        Text(
            text = "$rank",
            color = if (rank == 1) ActivityGold else MaterialTheme.colorScheme.onSurfaceVariant,
            fontWeight = FontWeight.Bold,
            modifier = Modifier.width(24.dp)
        )
        Column(modifier = Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // With fill = false a short name takes only its own width, so the tag sits right
                // after it, while a long name is limited to the remaining space and ends in an
                // ellipsis before the tag.
                Text(
                    text = friend.username,
                    color = MaterialTheme.colorScheme.onSurface,
                    fontWeight = FontWeight.Bold,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier.weight(1f, fill = false)
                )
                if (isSelf) rankingYouTag()
            }
            Text(
                text = stringResource(R.string.friend_avg_per_day, formatNumber(friend.weekAverage)),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = 11.sp
            )
        }
        FriendFigure(formatNumber(friend.todaySteps), stringResource(R.string.friend_today))
        FriendFigure(formatNumber(friend.weekSteps), stringResource(R.string.friend_this_week))
        if (isSelf) {
            Spacer(Modifier.width(32.dp))
        } else {
            IconButton(onClick = onRemove, modifier = Modifier.size(32.dp), content = removeFriendIcon)
        }
    }
}

/**
 * A number aligned to the right with a small label under it, padded 8 dp from whatever is to its
 * left.
 */
@Composable
private fun FriendFigure(value: String, label: String) {
    Column(modifier = Modifier.padding(start = 8.dp), horizontalAlignment = Alignment.End) {
        Text(text = value, color = MaterialTheme.colorScheme.onSurface, fontWeight = FontWeight.Bold, fontSize = 14.sp)
        Text(text = label, color = MaterialTheme.colorScheme.onSurfaceVariant, fontSize = 10.sp)
    }
}
