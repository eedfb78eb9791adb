/*
 * Builds one fixed dark Material 3 color scheme from the shared colors plus a few local ones.
 * ZumoStepTheme hands it to MaterialTheme, so composables read these colors through
 * MaterialTheme.colorScheme.
 */
package com.meldavel.zumostep.ui.theme

import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

private val navySurface = Color(0xFF13223A)

/**
 * Roles not named here keep darkColorScheme's defaults.
 */
private val zumoColorScheme = darkColorScheme(
    primary = Color(0xFF5EC8F2),
    onPrimary = darkNavyBackground,
    secondary = ActivityGold,
    onSecondary = darkNavyBackground,
    tertiary = Color(0xFF7CD96B),
    onTertiary = darkNavyBackground,
    background = darkNavyBackground,
    onBackground = textPrimary,
    surface = navySurface,
    onSurface = textPrimary,
    surfaceVariant = Color(0xFF1A2B45),
    onSurfaceVariant = textSecondary,
    error = Color(0xFFFF6B6B),
)

@Composable
fun ZumoStepTheme(content: @Composable () -> Unit) {
    MaterialTheme(colorScheme = zumoColorScheme, content = content)
}
