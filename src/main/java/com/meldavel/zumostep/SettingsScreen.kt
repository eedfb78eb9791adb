/*
 * Builds the settings page as one scrolling column of rounded sections: online username, daily
 * step goal, app language on Android 13 and later, and Health Connect background access, then the
 * version line and an update-check button. The identity and the daily goal come from flows; the
 * username input, saving flag, error, dialog visibility, health access state and denial flag live
 * in remembered state. A granted background permission from the Health Connect launcher sets off
 * widget sync scheduling. The launcher's result and every resume inspect access again, and the
 * background section picks its branch from that latest state. The goal dialog is drawn after the
 * column and saves through a coroutine.
 */
package com.meldavel.zumostep

import android.app.LocaleManager
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.LocaleList
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.health.connect.client.HealthConnectClient
import androidx.health.connect.client.PermissionController
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.compose.LifecycleEventEffect
import com.meldavel.zumostep.data.OnlineIdentity
import com.meldavel.zumostep.data.OnlineProfileRepository
import com.meldavel.zumostep.ui.theme.ActivityGold
import com.meldavel.zumostep.update.UpdateCheckButton
import kotlinx.coroutines.launch

@Composable
fun SettingsScreen(modifier: Modifier = Modifier) {
    val context = LocalContext.current
    val scope = rememberCoroutineScope()
    // Remembered so one repository and one identityFlow collection survive recompositions instead
    // of being rebuilt each frame.
    val onlineRepo = remember { OnlineProfileRepository(context) }
    // The default identity is shown until the flow's first emission.
    val identity by onlineRepo.identityFlow.collectAsState(initial = OnlineIdentity())
    // These three are kept as MutableState objects, not delegated, so they can be handed to
    // goalUsernameUpdateCoroutine, which gets them and can write back into them.
    val usernameInput = remember { mutableStateOf("") }
    val isSavingUsername = remember { mutableStateOf(false) }
    val usernameErrorResId = remember { mutableStateOf<Int?>(null) }
    // The flow is created inside remember so collectAsState keeps collecting the same flow;
    // DEFAULT_DAILY_GOAL is shown until it emits.
    val dailyGoal by remember { UserPreferences.getDailyGoal(context) }
        .collectAsState(initial = UserPreferences.DEFAULT_DAILY_GOAL)
    var showGoalDialog by remember { mutableStateOf(false) }
    // Null means access has not been inspected yet; the background section then shows only its
    // description and the app settings button.
    var healthState by remember { mutableStateOf<HealthAccessState?>(null) }
    // Set only by the launcher callback and never cleared in this function, so after one denial
    // the stronger wording stays until the screen leaves composition.
    var backgroundDenied by remember { mutableStateOf(false) }

    // The contract takes a set of permission strings and hands back the set that ended up granted.
    val permissionLauncher = rememberLauncherForActivityResult(
        PermissionController.createRequestPermissionResultContract()
    ) { granted ->
        scope.launch {
            // A granted background permission makes the scheduler reconcile and start an automatic
            // refresh tagged PERMISSION_GRANTED. If steps were granted but background was not, the
            // denial flag is set instead.
            if (HealthAccess.backgroundPermission in granted) {
                WidgetSyncScheduler.reconcile(context)
                WidgetSyncScheduler.automatic(context, StepRefreshTrigger.PERMISSION_GRANTED)
            } else {
                backgroundDenied = true
            }
            // Access is inspected after either branch so the section below follows the dialog's
            // outcome.
            healthState = HealthAccess.inspect(context)
        }
    }

    // Keyed on Unit, so registration is attempted once each time the screen enters composition.
    LaunchedEffect(Unit) { onlineRepo.registerIfNeeded() }
    // Whenever the stored username changes, the field is reset to it, discarding any unsaved
    // typing.
    LaunchedEffect(identity.username) { usernameInput.value = identity.username }
    // Inspected again on each resume, so a change made in the system settings shows on return.
    LifecycleEventEffect(Lifecycle.Event.ON_RESUME) {
        // The resume callback is not a suspend function, so the inspection is launched in the
        // screen's scope.
        scope.launch { healthState = HealthAccess.inspect(context) }
    }

    // Scroll comes before padding, so the 20 dp padding scrolls with the content.
    Column(
        modifier = modifier
            .fillMaxSize()
            .verticalScroll(rememberScrollState())
            .padding(20.dp),
        verticalArrangement = Arrangement.spacedBy(16.dp)
    ) {
        Text(
            text = stringResource(R.string.settings_title),
            style = MaterialTheme.typography.headlineSmall,
            fontWeight = FontWeight.Bold,
            color = MaterialTheme.colorScheme.onBackground
        )

        SettingsSection(R.string.profile_section) {
            // The username can only be edited once the identity is registered; until then a
            // placeholder line is shown.
            if (!identity.isRegistered) {
                Text(stringResource(R.string.profile_setting_up), color = MaterialTheme.colorScheme.onSurfaceVariant)
            } else {
                // Read once so isError and the supporting text agree within this composition.
                val errorResId = usernameErrorResId.value
                // Typing clears any error, so a message from the last save does not stay under new
                // input.
                OutlinedTextField(
                    value = usernameInput.value,
                    onValueChange = {
                        usernameInput.value = it
                        usernameErrorResId.value = null
                    },
                    label = usernameLabel,
                    isError = errorResId != null,
                    supportingText = errorResId?.let { { Text(stringResource(it)) } },
                    singleLine = true,
                    modifier = Modifier.fillMaxWidth()
                )
                // The saving flag is set before the coroutine is launched, so a second tap finds
                // the button already disabled; this function never clears the flag.
                Button(
                    onClick = {
                        isSavingUsername.value = true
                        scope.launch {
                            goalUsernameUpdateCoroutine(onlineRepo, usernameInput, isSavingUsername, usernameErrorResId)
                        }
                    },
                    enabled = !isSavingUsername.value,
                    content = saveButtonContent
                )
            }
        }

        SettingsSection(R.string.settings_daily_goal_section) {
            // The whole row opens the goal dialog, not just the number.
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clickable { showGoalDialog = true }
                    .padding(vertical = 8.dp),
                horizontalArrangement = Arrangement.SpaceBetween,
                verticalAlignment = Alignment.CenterVertically
            ) {
                Text(stringResource(R.string.settings_daily_goal_prompt), color = MaterialTheme.colorScheme.onSurfaceVariant)
                Text(formatNumber(dailyGoal), fontWeight = FontWeight.Bold, color = ActivityGold)
            }
        }

        // Per-app languages exist from Android 13; the system keeps the choice and recreates the
        // activity with it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            // Only a first locale whose language is "de" selects German; any other, for example
            // French, marks the English chip as selected.
            val german = LocalConfiguration.current.locales[0].language == "de"
            SettingsSection(R.string.settings_language_section) {
                Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // Each chip writes a single language tag to the system; the screen then picks
                    // up the new first locale and updates the selected chip.
                    listOf(
                        Triple("de", R.string.language_de, german),
                        Triple("en", R.string.language_en, !german)
                    ).forEach { (tag, labelResId, selected) ->
                        FilterChip(
                            selected = selected,
                            onClick = {
                                context.getSystemService(LocaleManager::class.java).applicationLocales =
                                    LocaleList.forLanguageTags(tag)
                            },
                            label = { Text(stringResource(labelResId)) }
                        )
                    }
                }
            }
        }

        // The order of the when branches below matters; each one assumes that every check above it
        // has passed.
        SettingsSection(R.string.widget_background_title) {
            Text(stringResource(R.string.widget_background_description), color = MaterialTheme.colorScheme.onSurfaceVariant)
            // Copied into a local val so it can be smart-cast; a delegated property cannot be.
            val state = healthState
            // Example: Health Connect available with background support and steps granted, but
            // background not granted, skips the first three branches and shows the rationale with
            // a background-only request button.
            when {
                state == null -> Unit
                !state.available || !state.backgroundSupported -> {
                    Text(stringResource(R.string.widget_background_unavailable), fontWeight = FontWeight.Bold)
                    Text(stringResource(R.string.widget_background_unsupported_detail), color = MaterialTheme.colorScheme.onSurfaceVariant)
                }
                // Steps and background are requested together, so one system dialog covers both.
                !state.stepsGranted -> Button(
                    onClick = {
                        permissionLauncher.launch(setOf(HealthAccess.stepsPermission, HealthAccess.backgroundPermission))
                    }
                ) {
                    Text(stringResource(R.string.widget_request_steps))
                }
                !state.backgroundGranted -> {
                    // After a denial, an error line and the second rationale take the place of the
                    // first rationale.
                    if (backgroundDenied) {
                        Text(stringResource(R.string.widget_permission_denied), color = MaterialTheme.colorScheme.error)
                        Text(stringResource(R.string.widget_background_rationale_again))
                    } else {
                        Text(stringResource(R.string.widget_background_rationale))
                    }
                    Button(onClick = { permissionLauncher.launch(setOf(HealthAccess.backgroundPermission)) }) {
                        Text(stringResource(R.string.widget_request_background))
                    }
                }
                else -> Text(stringResource(R.string.widget_background_granted), fontWeight = FontWeight.Bold, color = ActivityGold)
            }
            Row {
                // The Health Connect settings button needs Health Connect to be available; the app
                // details button is always shown.
                if (state?.available == true) {
                    TextButton(onClick = { context.startActivity(Intent(HealthConnectClient.ACTION_HEALTH_CONNECT_SETTINGS)) }) {
                        Text(stringResource(R.string.widget_health_settings))
                    }
                }
                // Uri.fromParts builds a "package:" URI with this app's package name, which tells
                // the details screen which app to open.
                TextButton(
                    onClick = {
                        context.startActivity(
                            Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.fromParts("package", context.packageName, null))
                        )
                    }
                ) {
                    Text(stringResource(R.string.widget_app_settings))
                }
            }
        }

        Text(
            text = stringResource(R.string.sys_version, BuildConfig.VERSION_NAME),
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            style = MaterialTheme.typography.bodySmall
        )
        UpdateCheckButton()
    }

    // The dialog is closed before saving; the shown value updates once the preference flow emits
    // the new goal.
    if (showGoalDialog) {
        DailyGoalDialog(
            currentGoal = dailyGoal,
            onDismiss = { showGoalDialog = false },
            onSave = { newGoal ->
                showGoalDialog = false
                scope.launch { setDailyGoalFromSettings(context, newGoal) }
            }
        )
    }
}

/**
 * Draws a section as a rounded card on a half-transparent surfaceVariant with a gold title; clip
 * comes before background so the background is rounded too.
 */
@Composable
private fun SettingsSection(titleResId: Int, content: @Composable ColumnScope.() -> Unit) {
    Column(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(16.dp))
            .background(MaterialTheme.colorScheme.surfaceVariant.copy(alpha = 0.5f))
            .padding(16.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp)
    ) {
        Text(
            text = stringResource(titleResId),
            style = MaterialTheme.typography.titleSmall,
            fontWeight = FontWeight.Bold,
            color = ActivityGold
        )
        // Content runs in the ColumnScope, so the caller's items get the same 8 dp spacing as the
        // title.
        content()
    }
}
