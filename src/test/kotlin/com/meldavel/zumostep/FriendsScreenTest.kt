/*
 * Covers the Friends tab against a new StepApiServer and a fresh app in each test. The tests cover
 * adding a known or an unknown name, removing a friend, keeping stored rows while the server is
 * down, reordering by week, and sharing. Friends can be seeded into FriendsStore before launch.
 * Asynchronous results are awaited by counting matching nodes rather than by fixed pauses.
 */
package com.meldavel.zumostep

import android.app.Application
import android.content.Intent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldavel.zumostep.data.FriendsStore
import com.meldavel.zumostep.stubs.StepApiServer
import java.time.LocalDate
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class FriendsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    private lateinit var app: Application
    private lateinit var server: StepApiServer

    @Before fun setUp() {
        app = freshApp()
        server = StepApiServer.start()
    }

    @After fun tearDown() = server.stop()

    private fun open() = ActivityScenario.launch(MainActivity::class.java).also {
        // Taps the tab by its English label, so the test depends on that locale.
        compose.onNodeWithText("Friends").performClick()
    }

    private fun store(vararg friends: FriendUiModel) = runBlocking { FriendsStore(app).saveFriends(friends.toList()) }

    /**
     * Waits for exactly count matches, so a count of 0 waits for the text to disappear. After 10
     * s, waitUntil throws.
     */
    private fun waitFor(text: String, count: Int = 1) = compose.waitUntil(10_000) {
        compose.onAllNodesWithText(text).fetchSemanticsNodes().size == count
    }

    private fun add(name: String) {
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText("Add").performClick()
    }

    /**
     * A smaller y value means higher on screen.
     */
    private fun top(text: String) = compose.onNodeWithText(text).fetchSemanticsNode().positionInRoot.y

    @Test fun addingKnownUserListsTheirFigures() {
        server.addUser("anna", mapOf(LocalDate.now() to 812L))
        open()
        add("anna")
        // Two nodes are expected to show 812 for the one friend.
        waitFor("812", 2)
        compose.onNodeWithText("anna").assertExists()
        compose.onNodeWithText("1 friends").assertExists()
    }

    @Test fun unknownNameShowsNotFound() {
        open()
        add("nobody")
        waitFor(app.getString(R.string.friend_error_not_found))
    }

    @Test fun removeTakesFriendOff() {
        // Uses the id returned by addUser, so the stored friend is also known to the server.
        store(FriendUiModel(server.addUser("anna"), "anna", 1, 1, 1))
        open()
        waitFor("anna")
        compose.onNodeWithContentDescription("Remove friend").performScrollTo().performClick()
        waitFor("anna", 0)
        compose.onNodeWithText(app.getString(R.string.friends_empty_title)).assertExists()
    }

    @Test fun refreshWithServerDownShowsOfflineNotice() {
        store(FriendUiModel("u1", "anna", 1, 1, 1))
        // The server is stopped before launch, so the refresh fails while the stored row stays
        // listed.
        server.stop()
        open()
        waitFor(app.getString(R.string.friend_offline_notice))
        compose.onNodeWithText("anna").assertExists()
    }

    @Test fun rankingByWeekReordersRows() {
        // anna leads on the first figure (900 to 100) and bert on the second (5,000 to 900). The
        // default order puts anna above, and Week puts bert above.
        store(FriendUiModel("u1", "anna", 900, 900, 0), FriendUiModel("u2", "bert", 100, 5000, 0))
        open()
        waitFor("bert")
        assertTrue(top("anna") < top("bert"))
        compose.onNodeWithText("Week").performClick()
        compose.waitForIdle()
        assertTrue(top("bert") < top("anna"))
    }

    @Test fun shareStartsChooserWithMessage() {
        val scenario = open()
        compose.onNodeWithText("Share link").performScrollTo().performClick()
        scenario.onActivity { activity ->
            val chooser = shadowOf(activity).nextStartedActivity
            assertEquals(Intent.ACTION_CHOOSER, chooser.action)
            val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
            assertEquals(app.getString(R.string.share_zumo_message, ZumoStepSharing.URL), send.getStringExtra(Intent.EXTRA_TEXT))
        }
    }
}
