package com.meldavel.zumostep

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

// PLACEHOLDER: to be written
@Composable
fun FriendsScreen(modifier: Modifier = Modifier, previewFriends: List<FriendUiModel>? = null) {
    Text("FriendsScreen", modifier)
}
