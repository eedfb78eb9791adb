/*
 * A Settings control that runs WebsiteUpdates.check on tap and shows the string it returns beneath
 * the button. One nullable resource id holds the whole state. While it is update_checking, the
 * button is disabled. A null result means a newer version was found, so the text clears and only
 * the banner reacts. Nothing renders when the build flag turns website updates off.
 */
package com.meldavel.zumostep.update

import androidx.compose.foundation.layout.Column
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.res.stringResource
import com.meldavel.zumostep.BuildConfig
import com.meldavel.zumostep.R
import kotlinx.coroutines.launch

/**
 * Settings' check: a newer version shows in WebsiteUpdateBanner, every other outcome here.
 */
@Composable
internal fun UpdateCheckButton() {
    if (!BuildConfig.WEBSITE_UPDATES_ENABLED) return
    val scope = rememberCoroutineScope()
    var messageResId by remember { mutableStateOf<Int?>(null) }
    Column {
        // The state is set before the coroutine starts, so a second tap can't begin another check.
        OutlinedButton(
            onClick = {
                messageResId = R.string.update_checking
                scope.launch { messageResId = WebsiteUpdates.check() }
            },
            enabled = messageResId != R.string.update_checking
        ) {
            Text(stringResource(R.string.update_check_button))
        }
        messageResId?.let {
            Text(stringResource(it), color = MaterialTheme.colorScheme.onSurfaceVariant, style = MaterialTheme.typography.bodySmall)
        }
    }
}
