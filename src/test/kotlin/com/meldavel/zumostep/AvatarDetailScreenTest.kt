/*
 * Seeds XP, streak and freeze values straight into the preferences DataStore of a fresh app. It
 * then opens the avatar screen from Home's level bar and checks the figures the screen derives.
 * Finally it expands and collapses the explanations.
 */
package com.meldavel.zumostep

import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldavel.zumostep.stubs.StepApiServer
import kotlinx.coroutines.runBlocking
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith

@RunWith(AndroidJUnit4::class)
class AvatarDetailScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun showsStoredProgressionAndExpandsExplanations() {
        val app = freshApp()
        val server = StepApiServer.start()
        // Seeding happens before launch, so the app's first read of the store already sees these
        // values.
        runBlocking {
            app.dataStore.edit {
                // The asserts below expect 350 XP to read as level 4, with 50 in the xp_progress
                // text.
                it[UserPreferences.TOTAL_EARNED_XP_KEY] = 350
                it[UserPreferences.CURRENT_STREAK_KEY] = 3
                it[UserPreferences.BEST_STREAK_KEY] = 5
                // Two freezes are expected to show as two available and two empty slots, four in
                // all.
                it[UserPreferences.STREAK_FREEZES_KEY] = 2
            }
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            // Opened from Home's level bar.
            compose.onNodeWithText(app.getString(R.string.level_label, 4)).performScrollTo().performClick()
            compose.onNodeWithText(app.getString(R.string.avatar_title)).assertExists()
            compose.onNodeWithText(app.getString(R.string.level_label, 4)).assertExists()
            compose.onNodeWithText(app.getString(R.string.xp_progress, 50)).assertExists()
            compose.onNodeWithText(app.getString(R.string.streak_days, 3)).assertExists()
            compose.onNodeWithText(app.getString(R.string.best_streak, 5)).assertExists()
            compose.onAllNodesWithText(app.getString(R.string.freeze_slot_available)).assertCountEquals(2)
            compose.onAllNodesWithText(app.getString(R.string.freeze_slot_empty)).assertCountEquals(2)
            // The explanation bodies start collapsed.
            compose.onNodeWithText(app.getString(R.string.explanation_xp_body)).assertDoesNotExist()
            // One expand control reveals all four bodies at once, and afterwards it carries the
            // cd_collapse description instead.
            compose.onNodeWithContentDescription(app.getString(R.string.cd_expand)).performScrollTo().performClick()
            listOf(R.string.explanation_xp_body, R.string.explanation_streak_body, R.string.explanation_freeze_body, R.string.explanation_avatar_body)
                .forEach { compose.onNodeWithText(app.getString(it)).assertExists() }
            compose.onNodeWithContentDescription(app.getString(R.string.cd_collapse)).performClick()
            compose.onNodeWithText(app.getString(R.string.explanation_xp_body)).assertDoesNotExist()
        }
        server.stop()
    }
}
