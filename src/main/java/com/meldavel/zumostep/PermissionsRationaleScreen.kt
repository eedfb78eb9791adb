/*
 * Draws a full-screen page in the app theme with a back row that closes the hosting activity, the
 * app name, and the text about reading steps in the background. A title-and-body pair follows for
 * each of the two explanation topics. Nothing here reads or changes state; every label comes from
 * a string resource, and the only action is finishing the activity.
 */
package com.meldavel.zumostep

import android.app.Activity
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.safeDrawingPadding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.meldavel.zumostep.ui.theme.ZumoStepTheme

/**
 * Health Connect shows this when the user asks why the app reads steps.
 */
@Composable
fun PermissionsRationaleScreen() {
    // The as? cast gives null when the composition's context is not an Activity; the back button's
    // click then does nothing instead of throwing.
    val activity = LocalContext.current as? Activity
    // Everything sits inside the app theme, so each MaterialTheme color and typography read below
    // comes from it.
    ZumoStepTheme {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .background(MaterialTheme.colorScheme.background)
                .safeDrawingPadding()
                .padding(16.dp)
        ) {
            // Icon button and label are centred on one line; only the icon button reacts to taps,
            // not the label next to it.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Finishing the activity is this screen's only way out; with a null activity the
                // tap is ignored.
                IconButton(onClick = { activity?.finish() }) {
                    Icon(
                        Icons.AutoMirrored.Filled.ArrowBack,
                        contentDescription = stringResource(R.string.cd_back),
                        tint = MaterialTheme.colorScheme.onBackground
                    )
                }
                Text(
                    stringResource(R.string.back),
                    color = MaterialTheme.colorScheme.onBackground,
                    style = MaterialTheme.typography.titleMedium
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(
                stringResource(R.string.app_name),
                color = MaterialTheme.colorScheme.onBackground,
                fontWeight = FontWeight.Bold,
                style = MaterialTheme.typography.headlineSmall
            )
            Spacer(Modifier.height(12.dp))
            // This reuses the description string from the settings screen's background section, so
            // editing that resource changes both screens.
            Text(
                stringResource(R.string.widget_background_description),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                style = MaterialTheme.typography.bodyLarge
            )
            Spacer(Modifier.height(16.dp))
            // Each pair is destructured into a title and body resource id, so adding a topic only
            // needs another pair here; every pair, including the last, is followed by a 12 dp gap.
            listOf(
                R.string.explanation_xp_title to R.string.explanation_xp_body,
                R.string.explanation_streak_title to R.string.explanation_streak_body,
            ).forEach { (title, body) ->
                Text(stringResource(title), color = MaterialTheme.colorScheme.onBackground, fontWeight = FontWeight.Bold)
                Text(stringResource(body), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Spacer(Modifier.height(12.dp))
            }
        }
    }
}
