/*
 * Exercises Home inside MainActivity against FakeHealthConnect and a StepApiServer, with a fresh
 * app in each test. The tests cover tab switching, figures computed from step records, the refresh
 * after a permission grant, the reward-event queue, and setting the goal from Home. Expected texts
 * are built with the app's own string resources and formatNumber, so they match the screen's
 * formatting. Asynchronous work is awaited by polling for a text to appear or disappear.
 */
package com.meldavel.zumostep

import android.app.Application
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.filterToOne
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.datastore.preferences.core.edit
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldavel.zumostep.stubs.FakeHealthConnect
import com.meldavel.zumostep.stubs.StepApiServer
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class HomeScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: Application
    private lateinit var server: StepApiServer
    /**
     * Set by launch() and closed in tearDown before the server stops.
     */
    private var scenario: ActivityScenario<MainActivity>? = null

    @Before fun setUp() {
        app = freshApp()
        server = StepApiServer.start()
    }

    @After fun tearDown() {
        scenario?.close()
        server.stop()
    }

    private fun s(id: Int, vararg args: Any) = app.getString(id, *args)
    private fun n(v: Long) = formatNumber(v)
    private fun launch() { scenario = ActivityScenario.launch(MainActivity::class.java) }
    private fun text(t: String) = compose.onNodeWithText(t)
    private fun waitFor(t: String, ms: Long = 10_000, shown: Boolean = true) =
        compose.waitUntil(ms) { compose.onAllNodesWithText(t).fetchSemanticsNodes().isNotEmpty() == shown }

    private fun steps(daysAgo: Long, count: Long) {
        val start = LocalDate.now().minusDays(daysAgo).atStartOfDay(ZoneId.systemDefault()).toInstant()
        // A one-second record starting at midnight falls wholly within that day.
        FakeHealthConnect.addSteps(start, start.plusSeconds(1), count)
    }

    @Test fun startsOnHomeAndTabsSwitchScreens() {
        launch()
        text(s(R.string.today)).assertExists()
        // Each tab maps to a text that only its screen shows. Home comes last, so the loop ends
        // where it began.
        val screens = mapOf(
            R.string.nav_progress to R.string.avatar_title,
            R.string.nav_friends to R.string.friends_add_section,
            R.string.nav_settings to R.string.settings_daily_goal_section,
            R.string.nav_home to R.string.today,
        )
        for ((tab, shown) in screens) {
            // The label can match several nodes; only the tab item has a click action.
            compose.onAllNodesWithText(s(tab)).filterToOne(hasClickAction()).performClick().assertIsSelected()
            text(s(shown)).assertExists()
            // The other screens' markers must be absent, so only one screen is composed at a time.
            screens.values.filter { it != shown }.forEach { text(s(it)).assertDoesNotExist() }
        }
    }

    @Test fun homeShowsFiguresFromHealthConnect() {
        FakeHealthConnect.grant(app, FakeHealthConnect.READ_STEPS)
        steps(0, 4_321)
        var week = 4_321L
        // The week counts from Monday: a day i days back is in it when i is less than today's ISO
        // weekday number. On a Wednesday (3), only i = 1 and 2 count, so week = 4,321 + 1,000 +
        // 2,000 = 7,321.
        for (i in 1L..6L) {
            steps(i, 1_000 * i)
            if (i < LocalDate.now().dayOfWeek.value) week += 1_000 * i
        }
        launch()
        // With no stored goal, the test expects a daily goal of 10,000 and a weekly goal of
        // 70,000.
        waitFor(s(R.string.today_steps_progress, n(4_321), n(10_000)))
        // 10,000 − 4,321 = 5,679 steps left.
        text(s(R.string.remaining_steps_today, n(5_679))).assertExists()
        text(s(R.string.weekly_steps_progress, n(week), n(70_000))).assertExists()
        listOf(R.string.day_mo, R.string.day_di, R.string.day_mi, R.string.day_do, R.string.day_fr, R.string.day_sa, R.string.day_so)
            .forEach { text(s(it)).assertExists() }
        text(s(R.string.streak_days, 0)).assertExists()
        text(s(R.string.level_label, 1)).assertExists()
        text(s(R.string.xp_progress, 4)).assertExists()
    }

    @Test fun grantingPermissionRefreshesHome() {
        steps(0, 3_000)
        launch()
        // Steps exist but no permission was granted, so Home asks for it.
        waitFor(s(R.string.grant_permission))
        text(s(R.string.grant_permission)).performClick()
        // Plays out the user's acceptance. The requested permissions are granted in
        // FakeHealthConnect, then the result arrives with an all-zero array, and 0 is
        // PackageManager.PERMISSION_GRANTED.
        scenario!!.onActivity { activity ->
            val request = shadowOf(activity).lastRequestedPermission
            FakeHealthConnect.grant(activity, *request.requestedPermissions)
            activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, IntArray(request.requestedPermissions.size))
        }
        // Within the sync loop's 10 s pause, so the refresh comes from the grant.
        waitFor(s(R.string.today_steps_progress, n(3_000), n(10_000)), 5_000)
        text(s(R.string.grant_permission)).assertDoesNotExist()
    }

    @Test fun rewardEventsShowOneAtATimeAndAreConfirmed() {
        runBlocking {
            // The store starts with 95 XP and today already processed. Today's 10,500 steps then
            // meet the goal. The test expects a daily-goal reward followed by a level-up to 2,
            // shown one at a time in that order.
            app.dataStore.edit {
                it[UserPreferences.TOTAL_EARNED_XP_KEY] = 95
                it[UserPreferences.LAST_PROCESSED_DATE_KEY] = LocalDate.now().toString()
            }
        }
        FakeHealthConnect.grant(app, FakeHealthConnect.READ_STEPS)
        steps(0, 10_500)
        launch()
        waitFor(s(R.string.reward_daily_goal_desc, n(10_000)))
        text(s(R.string.reward_level_up_desc, 2)).assertDoesNotExist()
        text(s(R.string.confirm)).performClick()
        waitFor(s(R.string.reward_level_up_desc, 2))
        text(s(R.string.reward_daily_goal_desc, n(10_000))).assertDoesNotExist()
        text(s(R.string.confirm)).performClick()
        waitFor(s(R.string.confirm), shown = false)
        // Both confirmations must have emptied the stored queue.
        assertTrue(runBlocking { UserPreferences.getPendingEvents(app).first() }.isEmpty())
    }

    @Test fun goalSetFromHomeIsShownAndSmallGoalRefused() {
        launch()
        // Tapping today's progress text opens the goal dialog. The count shows 0 because no
        // permission was granted.
        text(s(R.string.today_steps_progress, "0", n(10_000))).performClick()
        text(s(R.string.settings_manual_hint)).performClick()
        val field = compose.onNode(hasSetTextAction())
        field.performTextReplacement("50")
        text(s(R.string.save)).performClick()
        // 50 is refused, and the dialog stays open for another value.
        text(s(R.string.settings_manual_error)).assertExists()
        field.performTextReplacement("12000")
        text(s(R.string.save)).performClick()
        waitFor(s(R.string.today_steps_progress, "0", n(12_000)))
        text(s(R.string.settings_dialog_title)).assertDoesNotExist()
    }
}
