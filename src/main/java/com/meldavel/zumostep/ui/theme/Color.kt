/*
 * Shared Compose Color constants, which Theme.kt feeds into the app's color scheme.
 */
package com.meldavel.zumostep.ui.theme

import androidx.compose.ui.graphics.Color

val ActivityGold = Color(0xFFFFC940)
val darkNavyBackground = Color(0xFF0B1628)
val textPrimary = Color(0xFFF2F5FA)
val textSecondary = Color(0xFF9AA8BD)
val trackColor = Color(0xFF22344F)
