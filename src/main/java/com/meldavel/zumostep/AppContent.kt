/*
 * Holds the app's root composable, which hands all of its drawing to themedMainContent, plus the
 * bottom navigation bar and a hand-built two-person icon. ZumoBottomNavigation draws one item for
 * each AppScreen entry and marks the entry equal to current as selected. It reports taps through
 * onSelect and changes nothing itself, so the caller owns which screen is selected and must pass
 * the new value back in.
 */
package com.meldavel.zumostep

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Home
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.filled.Star
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.NavigationBarItem
import androidx.compose.material3.NavigationBarItemDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.graphics.vector.path
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.meldavel.zumostep.ui.theme.ActivityGold

@Composable
fun AppContent() {
    themedMainContent()
}

/**
 * Two people side by side; material-icons-core has no people icon.
 */
val FriendsIcon: ImageVector by lazy {
    // The icon is 24 by 24 dp with a viewport of 24 by 24 units, so the path coordinates below map
    // one to one onto dp at default size. lazy builds the ImageVector once, on first use, and
    // every later access returns that same instance.
    ImageVector.Builder("Friends", 24.dp, 24.dp, 24f, 24f).apply {
        // The black fill does not show as black in the bar, because Icon draws a vector with its
        // own tint, so the navigation item's selected and unselected colors still apply to this
        // shape.
        path(fill = SolidColor(Color.Black)) {
            // heads
            moveTo(9f, 4f); arcTo(3.5f, 3.5f, 0f, true, true, 9f, 11f); arcTo(3.5f, 3.5f, 0f, true, true, 9f, 4f); close()
            // Each head is a full circle made of two half arcs between opposite points, top to
            // bottom and back, because a single arc cannot end where it starts. The right head has
            // radius 3 and starts lower than the left one, which has radius 3.5.
            moveTo(17f, 6f); arcTo(3f, 3f, 0f, true, true, 17f, 12f); arcTo(3f, 3f, 0f, true, true, 17f, 6f); close()
            // bodies
            moveTo(2f, 20f); curveTo(2f, 15f, 5f, 13f, 9f, 13f); curveTo(13f, 13f, 16f, 15f, 16f, 20f); close()
            // The right body starts at x 17.5 and curves inward to 15.6, 14.2, next to the left
            // body's shoulder, then sweeps out to x 22 and closes back along y 20.
            moveTo(17.5f, 20f); curveTo(17.5f, 17f, 16.8f, 15.3f, 15.6f, 14.2f); curveTo(19.5f, 13.6f, 22f, 15.5f, 22f, 20f); close()
        }
    }.build()
}

@Composable
fun ZumoBottomNavigation(current: AppScreen, onSelect: (AppScreen) -> Unit) {
    NavigationBar(containerColor = MaterialTheme.colorScheme.surface) {
        // Items follow AppScreen's declaration order. Both when expressions below are exhaustive,
        // so adding a screen to AppScreen fails to compile here until it has a label and an icon.
        AppScreen.entries.forEach { screen ->
            val label = stringResource(
                when (screen) {
                    AppScreen.Home -> R.string.nav_home
                    AppScreen.Progress -> R.string.nav_progress
                    AppScreen.Friends -> R.string.nav_friends
                    AppScreen.Settings -> R.string.nav_settings
                }
            )
            val icon = when (screen) {
                AppScreen.Home -> Icons.Default.Home
                AppScreen.Progress -> Icons.Default.Star
                AppScreen.Friends -> FriendsIcon
                AppScreen.Settings -> Icons.Default.Settings
            }
            // When selected, the icon is drawn in the background color on a gold indicator and its
            // label is gold. contentDescription is null because the Text label already names the
            // item.
            NavigationBarItem(
                selected = screen == current,
                onClick = { onSelect(screen) },
                icon = { Icon(icon, contentDescription = null) },
                label = { Text(label) },
                colors = NavigationBarItemDefaults.colors(
                    selectedIconColor = MaterialTheme.colorScheme.background,
                    selectedTextColor = ActivityGold,
                    indicatorColor = ActivityGold,
                    unselectedIconColor = MaterialTheme.colorScheme.onSurfaceVariant,
                    unselectedTextColor = MaterialTheme.colorScheme.onSurfaceVariant,
                ),
            )
        }
    }
}
