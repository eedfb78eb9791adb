package com.meldavel.zumostep.update

import androidx.compose.runtime.Composable

// PLACEHOLDER: to be written
@Composable
fun WebsiteUpdateBanner() {
}
