/*
 * Drives the settings tab of MainActivity under Robolectric against StepApiServer and checks what
 * each action stores. These are the username in OnlineProfileStore, the daily goal in
 * UserPreferences, the application locale, and the periodic widget work once background access is
 * granted. Each test starts from freshApp, and every wait polls the semantics tree for up to 10
 * seconds.
 */
package com.meldavel.zumostep

import android.app.Application
import android.app.LocaleManager
import android.appwidget.AppWidgetManager
import android.content.pm.PackageManager
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.meldavel.zumostep.data.OnlineProfileStore
import com.meldavel.zumostep.stubs.FakeHealthConnect
import com.meldavel.zumostep.stubs.StepApiServer
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class SettingsScreenTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: Application
    private lateinit var server: StepApiServer

    @Before
    fun setUp() {
        app = freshApp()
        server = StepApiServer.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun s(id: Int) = app.getString(id)
    private fun waitFor(text: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
    /**
     * Launches the main screen and switches to settings through its navigation label.
     */
    private fun openSettings() = ActivityScenario.launch(MainActivity::class.java)
        .also { compose.onNodeWithText(s(R.string.nav_settings)).performClick() }
    /**
     * Matches text only inside a dialog, so a dialog's save button is not confused with the one on
     * the screen below.
     */
    private fun inDialog(text: String) = compose.onNode(hasText(text) and hasAnyAncestor(isDialog()))
    private fun goal() = runBlocking { UserPreferences.getDailyGoal(app).first() }

    @Test
    fun usernameIsSavedOrItsErrorShown() {
        server.addUser("taken")
        val scenario = openSettings()
        // Waits until a node with a set-text action exists before typing into it.
        compose.waitUntil(10_000) { compose.onAllNodes(hasSetTextAction()).fetchSemanticsNodes().isNotEmpty() }
        // A two-letter name is refused as invalid, and a name the server already holds is refused
        // as taken.
        for ((name, error) in listOf("ab" to R.string.username_error_invalid, "taken" to R.string.username_error_taken)) {
            compose.onNode(hasSetTextAction()).performTextReplacement(name)
            compose.onNodeWithText(s(R.string.save)).performClick()
            waitFor(s(error))
        }
        compose.onNode(hasSetTextAction()).performTextReplacement("alice")
        compose.onNodeWithText(s(R.string.save)).performClick()
        // Success is checked in the stored identity, then again on screen after the activity is
        // recreated.
        compose.waitUntil(10_000) { runBlocking { OnlineProfileStore(app).identityFlow.first().username } == "alice" }
        scenario.recreate()
        compose.onNodeWithText(s(R.string.nav_settings)).performClick()
        waitFor("alice")
    }

    @Test
    fun dailyGoalFromStepperAndTypedIsStoredAndUnder100Refused() {
        openSettings()
        compose.onNodeWithText(s(R.string.settings_daily_goal_prompt)).performClick()
        // One tap on plus, then save, stores a goal of 10,500.
        inDialog("+").performClick()
        inDialog(s(R.string.save)).performClick()
        compose.waitUntil(10_000) { goal() == 10_500L }
        compose.onNodeWithText(s(R.string.settings_daily_goal_prompt)).performClick()
        inDialog(s(R.string.settings_manual_hint)).performClick()
        val field = compose.onNode(hasSetTextAction() and hasAnyAncestor(isDialog()))
        // 50 is refused with the manual error and the dialog stays open, so the same field takes
        // 7000 next.
        field.performTextReplacement("50")
        inDialog(s(R.string.save)).performClick()
        inDialog(s(R.string.settings_manual_error)).assertExists()
        field.performTextReplacement("7000")
        inDialog(s(R.string.save)).performClick()
        compose.waitUntil(10_000) { goal() == 7_000L }
    }

    @Test
    fun germanSwitchesTheLabels() {
        val scenario = openSettings()
        compose.onNodeWithText(s(R.string.language_de)).performScrollTo().performClick()
        // Choosing German sets the application locale to "de" through LocaleManager.
        assertEquals("de", app.getSystemService(LocaleManager::class.java).applicationLocales.toLanguageTags())
        // What the system does with the app's locale; Robolectric only stores it.
        RuntimeEnvironment.setQualifiers("de")
        // After recreation with German qualifiers, the settings labels appear in German.
        scenario.recreate()
        compose.onNodeWithText("Einstellungen").performClick()
        compose.onNodeWithText("Tagesziel").assertExists()
        compose.onNodeWithText("Widget-Hintergrundzugriff").assertExists()
    }

    @Test
    fun grantingBackgroundAccessSchedulesTheWidgetWork() {
        // Places one widget and grants step reading before settings open, then waits for the
        // background access button.
        shadowOf(AppWidgetManager.getInstance(app)).createWidget(ZumoStepWidgetProvider::class.java, R.layout.zumo_step_widget)
        FakeHealthConnect.grant(app, FakeHealthConnect.READ_STEPS)
        val scenario = openSettings()
        waitFor(s(R.string.widget_request_background))
        compose.onNodeWithText(s(R.string.widget_request_background)).performScrollTo().performClick()
        // The user allows it in the system's permission screen.
        FakeHealthConnect.grant(app, FakeHealthConnect.READ_IN_BACKGROUND)
        scenario.onActivity {
            // The runtime request made by the button is answered as granted, with its own request
            // code and permissions.
            val request = shadowOf(it).lastRequestedPermission
            it.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, intArrayOf(PackageManager.PERMISSION_GRANTED))
        }
        waitFor(s(R.string.widget_background_granted))
        // Exactly one unique periodic widget work is enqueued under WidgetSyncScheduler.PERIODIC.
        val work = WorkManager.getInstance(app).getWorkInfosForUniqueWork(WidgetSyncScheduler.PERIODIC).get()
        assertEquals(WorkInfo.State.ENQUEUED, work.single().state)
    }
}
