/*
 * Shows an update banner while WebsiteUpdates.newer holds a version, leading the user through
 * three steps in order: download and verify the APK, allow installs from this app, then open the
 * system installer. Two pieces of state choose the step: the downloaded file, kept per update, and
 * the install permission, read from the package manager on each resume. Status messages share one
 * resource id that each step overwrites.
 */
package com.meldavel.zumostep.update

import android.content.Intent
import android.net.Uri
import android.provider.Settings
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Button
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.core.content.FileProvider
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.meldavel.zumostep.BuildConfig
import com.meldavel.zumostep.R
import java.io.File
import java.io.IOException
import kotlinx.coroutines.launch

@Composable
fun WebsiteUpdateBanner() {
    if (!BuildConfig.WEBSITE_UPDATES_ENABLED) return
    // Runs once while the banner stays composed. Because newer is snapshot state, the banner
    // appears or vanishes whenever the check changes it.
    LaunchedEffect(Unit) { WebsiteUpdates.check() }
    val update = WebsiteUpdates.newer ?: return
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Keyed on the update, so a newer manifest starts again from the download.
    var apk by remember(update) { mutableStateOf<File?>(null) }
    var statusResId by remember(update) { mutableStateOf<Int?>(null) }
    // Not keyed on the update, since the permission belongs to the app rather than to a version.
    // It stays false until the resume handler reads it.
    var mayInstall by remember { mutableStateOf(false) }
    // Read again on each resume, so coming back from the system settings shows the install step.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        mayInstall = context.packageManager.canRequestPackageInstalls()
    }

    Column(
        modifier = Modifier
            .fillMaxWidth()
            .background(MaterialTheme.colorScheme.surfaceVariant)
            .padding(horizontal = 16.dp, vertical = 10.dp)
    ) {
        Text(
            text = stringResource(R.string.update_heading),
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onSurface
        )
        // A local copy lets the smart cast to non-null hold in the install branch.
        val file = apk
        when {
            file == null -> {
                Text(stringResource(R.string.update_description, update.versionName))
                statusResId?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.onSurfaceVariant) }
                Button(
                    onClick = {
                        statusResId = R.string.update_downloading
                        scope.launch {
                            // There are three outcomes. A matching hash sets apk and clears the
                            // status, which moves the banner to the next step. A mismatch leaves
                            // apk null and shows update_verification_failed. An IOException skips
                            // the assignment and shows update_download_failed. After either
                            // failure, the download button stays for another try.
                            statusResId = try {
                                apk = WebsiteUpdates.download(context, update)
                                if (apk == null) R.string.update_verification_failed else null
                            } catch (_: IOException) {
                                R.string.update_download_failed
                            }
                        }
                    },
                    enabled = statusResId != R.string.update_downloading
                ) {
                    Text(stringResource(R.string.update_button))
                }
            }
            // This step is reached only once a verified file exists.
            !mayInstall -> {
                Text(stringResource(R.string.update_permission_description))
                // Opens this package's page in the system settings; the resume handler picks up
                // the user's answer on return.
                Button(
                    onClick = {
                        context.startActivity(
                            Intent(
                                Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES,
                                Uri.parse("package:${context.packageName}")
                            )
                        )
                    }
                ) {
                    Text(stringResource(R.string.update_permission_button))
                }
            }
            else -> {
                Text(stringResource(R.string.update_ready))
                // By this step only an install failure can be stored here, because a verified
                // download cleared the status.
                statusResId?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
                Button(
                    onClick = {
                        try {
                            // The authority has to match a FileProvider declared for the app, and
                            // the file must lie in one of its shared paths. Otherwise
                            // getUriForFile throws, and the catch below shows
                            // update_install_failed.
                            val uri = FileProvider.getUriForFile(context, "com.meldavel.zumostep.updates", file)
                            context.startActivity(
                                Intent(Intent.ACTION_VIEW)
                                    .setDataAndType(uri, "application/vnd.android.package-archive")
                                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION)
                            )
                        } catch (_: Exception) {
                            statusResId = R.string.update_install_failed
                        }
                    }
                ) {
                    Text(stringResource(R.string.update_install_button))
                }
            }
        }
    }
}
