/*
 * Walks the in-app update flow against StepApiServer. A newer published version is offered and its
 * APK is downloaded and checked. Install permission is requested through system settings, and the
 * installer is then opened on a content URI holding the downloaded bytes. The manual check in
 * settings is driven through each outcome by changing what the server publishes.
 */
package com.meldavel.zumostep

import android.app.Application
import android.content.Intent
import android.provider.Settings
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.lifecycle.Lifecycle
import androidx.test.core.app.ActivityScenario
import androidx.test.ext.junit.runners.AndroidJUnit4
import com.meldavel.zumostep.stubs.StepApiServer
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Shadows.shadowOf

@RunWith(AndroidJUnit4::class)
class WebsiteUpdateTest {
    @get:Rule
    val compose = createEmptyComposeRule()
    private lateinit var app: Application
    private lateinit var server: StepApiServer
    /**
     * Bytes of the published APK, later compared with what the installer intent reads back.
     */
    private val apk = "new apk".toByteArray()

    @Before
    fun setUp() {
        app = freshApp()
        server = StepApiServer.start()
    }

    @After
    fun tearDown() = server.stop()

    private fun s(id: Int) = app.getString(id)
    private fun waitFor(id: Int) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(s(id)).fetchSemanticsNodes().isNotEmpty() }
    private fun click(id: Int) = compose.onNodeWithText(s(id)).performClick()

    @Test
    fun newerVersionDownloadsVerifiesAndOpensTheInstaller() {
        server.publishUpdate(38, "0.16.0", apk)
        val scenario = ActivityScenario.launch(MainActivity::class.java)
        waitFor(R.string.update_heading)
        compose.onNodeWithText(app.getString(R.string.update_description, "0.16.0")).assertExists()
        click(R.string.update_button)
        waitFor(R.string.update_permission_description)
        click(R.string.update_permission_button)
        // The permission button opens the unknown-sources settings for this package.
        val settings = shadowOf(app).nextStartedActivity
        assertEquals(Settings.ACTION_MANAGE_UNKNOWN_APP_SOURCES, settings.action)
        assertEquals("package:${app.packageName}", settings.dataString)
        // Allowed in the system settings, then back in the app.
        shadowOf(app.packageManager).setCanRequestPackageInstalls(true)
        // Going through STARTED and back to RESUMED lets the screen see the new permission, as
        // returning from settings would.
        scenario.moveToState(Lifecycle.State.STARTED).moveToState(Lifecycle.State.RESUMED)
        waitFor(R.string.update_ready)
        click(R.string.update_install_button)
        // The installer gets a content URI with read permission granted, and reading it yields
        // exactly the published bytes.
        val install = shadowOf(app).nextStartedActivity
        assertEquals("content", install.data!!.scheme)
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, install.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION)
        assertArrayEquals(apk, app.contentResolver.openInputStream(install.data!!)!!.readBytes())
    }

    @Test
    fun wrongChecksumIsRefused() {
        server.publishUpdate(38, "0.16.0", apk)
        // Serving different bytes under the published name makes verification fail, and no
        // permission prompt ever appears.
        server.putSiteFile("zumostep-38.apk", "tampered".toByteArray())
        ActivityScenario.launch(MainActivity::class.java)
        waitFor(R.string.update_heading)
        click(R.string.update_button)
        waitFor(R.string.update_verification_failed)
        compose.onNodeWithText(s(R.string.update_permission_description)).assertDoesNotExist()
    }

    @Test
    fun settingsCheckReportsEachOutcome() {
        ActivityScenario.launch(MainActivity::class.java)
        click(R.string.nav_settings)
        fun check(outcome: Int) {
            compose.onNodeWithText(s(R.string.update_check_button)).performScrollTo().performClick()
            waitFor(outcome)
        }
        // Version 37 reports up to date and 38 offers the update. An HTML manifest gives the
        // manifest error, and a stopped server gives the network error.
        server.publishUpdate(37, "0.15.2", apk)
        check(R.string.update_check_current)
        server.publishUpdate(38, "0.16.0", apk)
        check(R.string.update_heading)
        server.putSiteFile(StepApiServer.MANIFEST, "<html>".toByteArray())
        check(R.string.update_check_manifest_error)
        server.stop()
        check(R.string.update_check_network_error)
    }
}
