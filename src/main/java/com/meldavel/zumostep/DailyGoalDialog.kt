/*
 * Edits the daily step goal in a dialog with two modes: a stepper that moves by GOAL_STEP and a
 * text field for a typed number. Every edit stays in this dialog's remembered state until confirm
 * passes a value to onSave. Cancel and outside taps call onDismiss and hand back nothing, and
 * closing the dialog is left to the caller in every case. Typed text is checked only on confirm,
 * and the error flag set there is cleared by the next keystroke or by switching back to the
 * stepper.
 */
package com.meldavel.zumostep

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp

/**
 * The amount each minus or plus tap changes the goal by, so 8000 becomes 7500 or 8500.
 */
private const val GOAL_STEP = 500L

/**
 * The daily-goal dialog that Home and Settings open: a stepper around the goal, or a typed value
 * that must be a number of at least [UserPreferences.MIN_DAILY_GOAL].
 */
@Composable
internal fun DailyGoalDialog(currentGoal: Long, onDismiss: () -> Unit, onSave: (Long) -> Unit) {
    // Seeded once from currentGoal. remember has no key, so a change to currentGoal while the
    // dialog stays open does not reset the value shown.
    var goal by remember { mutableLongStateOf(currentGoal) }
    var manual by remember { mutableStateOf(false) }
    // Holds the manual field's text. It is refilled from goal each time manual mode is opened, so
    // it never carries over earlier typing.
    var manualText by remember { mutableStateOf("") }
    var manualError by remember { mutableStateOf(false) }
    AlertDialog(
        onDismissRequest = onDismiss,
        title = settingsDialogTitle,
        text = {
            Column {
                if (manual) {
                    OutlinedTextField(
                        value = manualText,
                        onValueChange = {
                            manualText = it
                            manualError = false
                        },
                        placeholder = { Text(stringResource(R.string.settings_manual_hint)) },
                        isError = manualError,
                        supportingText = if (manualError) {
                            { Text(stringResource(R.string.settings_manual_error)) }
                        } else null,
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Number),
                        singleLine = true,
                    )
                    // Going back to the stepper keeps goal as it was before manual mode. Whatever
                    // was typed is dropped, not copied into the stepper.
                    TextButton(
                        onClick = {
                            manual = false
                            manualError = false
                        },
                        content = backToStepperButtonContent
                    )
                } else {
                    Row(
                        modifier = Modifier.fillMaxWidth(),
                        horizontalArrangement = Arrangement.SpaceBetween,
                        verticalAlignment = Alignment.CenterVertically
                    ) {
                        // Minus clamps at the minimum, so a goal 200 above MIN_DAILY_GOAL drops to
                        // exactly the minimum rather than 300 below it.
                        IconButton(onClick = { goal = (goal - GOAL_STEP).coerceAtLeast(UserPreferences.MIN_DAILY_GOAL) }) {
                            Text("−", fontSize = 24.sp, fontWeight = FontWeight.Bold, color = MaterialTheme.colorScheme.primary)
                        }
                        Text(
                            formatNumber(goal),
                            style = MaterialTheme.typography.headlineMedium,
                            fontWeight = FontWeight.Bold,
                            color = MaterialTheme.colorScheme.onBackground
                        )
                        // Plus has no upper bound, so each tap adds another 500.
                        IconButton(onClick = { goal += GOAL_STEP }, content = plusBadge)
                    }
                    // Entering manual mode copies the stepper value into the field, so it starts
                    // as "8500", for example, rather than empty.
                    TextButton(
                        onClick = {
                            manual = true
                            manualText = goal.toString()
                        }
                    ) {
                        Text(stringResource(R.string.settings_manual_hint), fontSize = 12.sp, color = MaterialTheme.colorScheme.primary)
                    }
                }
            }
        },
        confirmButton = {
            TextButton(
                onClick = {
                    if (!manual) {
                        // In stepper mode goal already respects the minimum, so it is saved
                        // without another check.
                        onSave(goal)
                    } else {
                        // The trimmed text must parse as a Long. " 9000 " saves 9000. "9,000",
                        // letters, an empty field or a number beyond Long range parse to null, and
                        // "-5" parses but is below the minimum, so each of these sets the error
                        // instead of saving.
                        val typed = manualText.trim().toLongOrNull()
                        if (typed == null || typed < UserPreferences.MIN_DAILY_GOAL) manualError = true else onSave(typed)
                    }
                },
                content = saveButtonContent
            )
        },
        dismissButton = { TextButton(onClick = onDismiss, content = cancelButtonContent) },
        containerColor = MaterialTheme.colorScheme.surface,
    )
}
