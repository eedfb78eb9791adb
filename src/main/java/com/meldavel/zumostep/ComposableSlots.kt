/*
 * Holds Compose UI pieces as top-level lambda values, so callers can pass them straight into slot
 * parameters such as Scaffold bars, button content and text field labels. In mainScreenContent,
 * one remembered AppScreen value drives both the bottom navigation highlight and the body. The
 * navigation callback writes that value and the when block reads it to choose a screen.
 * themedMainContent wraps that root in ZumoStepTheme. The preview scaffolds pair a navigation bar
 * fixed on one screen with that screen's content.
 */
package com.meldavel.zumostep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.meldavel.zumostep.ui.theme.ActivityGold
import com.meldavel.zumostep.ui.theme.ZumoStepTheme
import com.meldavel.zumostep.update.WebsiteUpdateBanner

// Root content: the bottom bar holds the update banner and the navigation, the body follows the selected screen.
internal val mainScreenContent: @Composable () -> Unit =
    {
        var currentScreen by remember { mutableStateOf(AppScreen.Home) }
        Scaffold(
            modifier = Modifier.fillMaxSize(),
            bottomBar = {
                Column {
                    // A Column lays out top to bottom, so the banner sits directly above the
                    // navigation bar inside the bottom slot.
                    WebsiteUpdateBanner()
                    // Assigning currentScreen recomposes both the bar and the body. remember keeps
                    // the value only while this lambda stays in composition, so a fresh
                    // composition starts again at Home.
                    ZumoBottomNavigation(currentScreen, { currentScreen = it })
                }
            },
            containerColor = MaterialTheme.colorScheme.background
        ) { innerPadding ->
            when (currentScreen) {
                // Every branch applies innerPadding, which includes the bottom bar's height, so
                // screen content is not drawn under the banner and navigation. Home also gets a
                // callback that jumps straight to Progress, a second way in besides the bar.
                AppScreen.Home -> HomeScreen(
                    Modifier.padding(innerPadding),
                    { currentScreen = AppScreen.Progress }
                )
                // The Progress tab shows AvatarDetailScreen, so the enum name and the screen shown
                // differ.
                AppScreen.Progress -> AvatarDetailScreen(Modifier.padding(innerPadding))
                AppScreen.Friends -> FriendsScreen(Modifier.padding(innerPadding))
                AppScreen.Settings -> SettingsScreen(Modifier.padding(innerPadding))
            }
        }
    }

/**
 * Because the theme encloses mainScreenContent, every MaterialTheme.colorScheme and typography
 * read inside the root resolves to ZumoStepTheme values.
 */
internal val themedMainContent: @Composable () -> Unit =
    {
        ZumoStepTheme(mainScreenContent)
    }

/**
 * The text is a literal rather than a string resource, so it stays in English under any locale.
 */
internal val debugStepBoostLabel: @Composable () -> Unit =
    {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "DEBUG +1000",
                color = MaterialTheme.colorScheme.tertiary,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

/**
 * The color is the fixed ActivityGold value rather than a colorScheme role, so this label's color
 * does not come from the theme's scheme.
 */
internal val testDialogLabel: @Composable () -> Unit =
    {
        Row(
            modifier = Modifier.padding(horizontal = 10.dp, vertical = 5.dp),
            horizontalArrangement = Arrangement.Start,
            verticalAlignment = Alignment.CenterVertically
        ) {
            Text(
                text = "TEST DIALOG",
                color = ActivityGold,
                fontSize = 10.sp,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.labelMedium
            )
        }
    }

/**
 * The RowScope receiver lets this be passed directly as a button's content lambda. The size comes
 * from a copy of titleMedium with fontSize set to 14.sp.
 */
internal val grantPermissionButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.grant_permission),
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.titleMedium.copy(fontSize = 14.sp)
        )
    }

/**
 * This sets fontSize as its own parameter; an explicit Text parameter takes precedence over the
 * same field in style, so it renders at 14.sp like the grant button.
 */
internal val confirmButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.confirm),
            fontWeight = FontWeight.Bold,
            letterSpacing = 1.2.sp,
            fontSize = 14.sp,
            style = MaterialTheme.typography.titleMedium
        )
    }

/**
 * The placeholder is drawn at 60 percent of onSurfaceVariant's alpha, so it reads as fainter than
 * typed text.
 */
internal val friendsUsernamePlaceholder: @Composable () -> Unit =
    {
        Text(
            text = stringResource(R.string.friends_username_placeholder),
            color = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            fontSize = 13.sp,
        )
    }

/**
 * A null contentDescription marks the icon as decorative, so accessibility services skip it. The
 * tint is tertiary at 80 percent alpha.
 */
internal val friendsIconBadge: @Composable () -> Unit =
    {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Icon(
                imageVector = FriendsIcon,
                contentDescription = null,
                modifier = Modifier.size(28.dp),
                tint = MaterialTheme.colorScheme.tertiary.copy(alpha = 0.8f)
            )
        }
    }

/**
 * The padding sits inside the Text's own modifier, so any background a caller draws behind this
 * tag extends 6.dp past the text on each side and 2.dp above and below.
 */
internal val rankingYouTag: @Composable () -> Unit =
    {
        Text(
            text = stringResource(R.string.ranking_you_tag),
            color = ActivityGold,
            fontSize = 9.sp,
            fontWeight = FontWeight.Bold,
            style = MaterialTheme.typography.labelSmall,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp)
        )
    }

/**
 * Unlike the friends badge, this icon has a content description, so screen readers announce the
 * remove action.
 */
internal val removeFriendIcon: @Composable () -> Unit =
    {
        Icon(
            imageVector = Icons.Default.Close,
            contentDescription = stringResource(R.string.friend_remove),
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f),
            modifier = Modifier.size(18.dp)
        )
    }

/**
 * The color is onBackground, taken from the theme's colorScheme.
 */
internal val settingsDialogTitle: @Composable () -> Unit =
    {
        Text(
            text = stringResource(R.string.settings_dialog_title),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground,
            style = MaterialTheme.typography.titleMedium
        )
    }

/**
 * No color is set, so the text uses whatever content color the enclosing button provides.
 */
internal val saveButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.save)
        )
    }

/**
 * The explicit onSurfaceVariant color overrides the button's content color, which mutes cancel
 * next to save.
 */
internal val cancelButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.cancel),
            color = MaterialTheme.colorScheme.onSurfaceVariant
        )
    }

internal val usernameLabel: @Composable () -> Unit =
    {
        Text(text = stringResource(R.string.username_label))
    }

/**
 * The plus sign is a text glyph in the primary color, centred in a Box.
 */
internal val plusBadge: @Composable () -> Unit =
    {
        Box(
            contentAlignment = Alignment.Center
        ) {
            Text(
                text = "+",
                fontSize = 24.sp,
                fontWeight = FontWeight.Bold,
                color = MaterialTheme.colorScheme.primary
            )
        }
    }

/**
 * Smaller than the other button texts at 12.sp, and drawn in the primary color.
 */
internal val backToStepperButtonContent: @Composable RowScope.() -> Unit =
    {
        Text(
            text = stringResource(R.string.settings_back_to_stepper),
            fontSize = 12.sp,
            color = MaterialTheme.colorScheme.primary
        )
    }

/**
 * The selection is fixed and the callback is a no-op, so taps in a preview never change the
 * highlighted tab.
 */
internal val homeBottomNavigationPreview: @Composable () -> Unit =
    { ZumoBottomNavigation(AppScreen.Home, {}) }

internal val progressBottomNavigationPreview: @Composable () -> Unit =
    { ZumoBottomNavigation(AppScreen.Progress, {}) }

/**
 * This passes a second argument, 1, to AvatarDetailScreen, which the main content does not pass.
 */
internal val avatarDetailPreviewContent: @Composable (innerPadding: PaddingValues) -> Unit =
    { innerPadding ->
        AvatarDetailScreen(Modifier.padding(innerPadding), 1)
    }

/**
 * The Progress bar is paired with the avatar screen, matching how mainScreenContent maps Progress
 * to AvatarDetailScreen.
 */
internal val avatarDetailPreviewScaffold: @Composable () -> Unit =
    { Scaffold(bottomBar = progressBottomNavigationPreview, content = avatarDetailPreviewContent) }

internal val friendsBottomNavigationPreview: @Composable () -> Unit =
    { ZumoBottomNavigation(AppScreen.Friends, {}) }

/**
 * Passing emptyList() renders the friends screen with no entries.
 */
internal val friendsPreviewContent: @Composable (innerPadding: PaddingValues) -> Unit =
    { innerPadding ->
        FriendsScreen(
            Modifier.padding(innerPadding),
            emptyList()
        )
    }

internal val friendsPreviewScaffold: @Composable () -> Unit =
    { Scaffold(bottomBar = friendsBottomNavigationPreview, content = friendsPreviewContent) }

internal val friendsBottomNavigationPreviewSecond: @Composable () -> Unit =
    { ZumoBottomNavigation(AppScreen.Friends, {}) }

internal val friendsBottomNavigationPreviewThird: @Composable () -> Unit =
    { ZumoBottomNavigation(AppScreen.Friends, {}) }

/**
 * Highlights Settings with a no-op callback.
 */
internal val settingsBottomNavigationPreview: @Composable () -> Unit =
    { ZumoBottomNavigation(AppScreen.Settings, {}) }

/**
 * As in mainScreenContent, the padding keeps the settings content clear of the bar.
 */
internal val settingsPreviewContent: @Composable (innerPadding: PaddingValues) -> Unit =
    { innerPadding ->
        SettingsScreen(Modifier.padding(innerPadding))
    }

/**
 * Combines the Settings bar and settings content the same way the other preview scaffolds do.
 */
internal val settingsPreviewScaffold: @Composable () -> Unit =
    { Scaffold(bottomBar = settingsBottomNavigationPreview, content = settingsPreviewContent) }
