package com.meldavel.zumostep

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// PLACEHOLDER: to be written
@Composable
fun AvatarDetailScreen(modifier: Modifier = Modifier, previewLevel: Int? = null) {
    Text("AvatarDetailScreen", modifier)
}
