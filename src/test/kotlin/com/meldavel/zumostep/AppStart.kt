/*
 * Boots MainActivity under Robolectric with FakeHealthConnect holding five days of steps and a
 * StepApiServer holding one user, then taps each navigation tab in turn. For each tab it prints
 * every text in the semantics tree and saves a screenshot of the window under target/screenshots.
 * This lets the screens be inspected without a device.
 */
package com.meldavel.zumostep

import android.app.Application
import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onRoot
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import androidx.test.core.app.ApplicationProvider
import com.meldavel.zumostep.stubs.FakeHealthConnect
import com.meldavel.zumostep.stubs.StepApiServer
import java.io.File
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Not a test: the start. The host's part only: starts the stand-ins with a few days of sample steps,
 * boots the app and shows each tab. Run with: mvn -q test -Dtest=AppStart
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w400dp-h820dp")
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun start() {
        val app = ApplicationProvider.getApplicationContext<Application>()
        val server = StepApiServer.start()
        val today = LocalDate.now(ZoneId.systemDefault())
        FakeHealthConnect.install()
        val now = Instant.now()
        // The list index is the day offset: 7,420 steps today, 12,030 yesterday, down to 9,400
        // four days ago.
        listOf(7_420L, 12_030L, 6_800L, 11_250L, 9_400L).forEachIndexed { daysAgo, steps ->
            val start = today.minusDays(daysAgo.toLong()).atStartOfDay(ZoneId.systemDefault()).toInstant()
            // Today's record ends one second before now; records for earlier days end at 20:00.
            val end = if (daysAgo == 0) now.minusSeconds(1) else start.plusSeconds(20 * 3600L)
            // Each record covers up to six hours before its end, and maxOf keeps it inside its own
            // day. For example, at 03:00 the end minus six hours falls on the previous evening, so
            // today's record starts at midnight instead.
            FakeHealthConnect.addSteps(maxOf(start, end.minusSeconds(6 * 3600L)), end, steps)
        }
        FakeHealthConnect.grant(app, FakeHealthConnect.READ_STEPS, FakeHealthConnect.READ_IN_BACKGROUND)
        // mila gets 8,000 steps today, then 8,900, 9,800 and 10,700 for one to three days ago.
        server.addUser("mila", (0..3L).associate { today.minusDays(it) to 8_000 + 900 * it })
        ActivityScenario.launch(MainActivity::class.java).use { scenario ->
            Thread.sleep(3_000)
            for (tab in listOf(R.string.nav_home, R.string.nav_progress, R.string.nav_friends, R.string.nav_settings)) {
                val name = app.getString(tab)
                compose.onNodeWithText(name).performClick()
                compose.waitForIdle()
                Thread.sleep(2_000)
                compose.waitForIdle()
                println("== $name: " + texts(compose.onRoot(useUnmergedTree = true).fetchSemanticsNode()).joinToString(" | "))
                scenario.onActivity { activity ->
                    val view = activity.window.decorView
                    // Relies on the NATIVE graphics mode set on the class, so that drawing
                    // produces real pixels.
                    val bitmap = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
                    view.draw(Canvas(bitmap))
                    val file = File("target/screenshots/${name.lowercase()}.png").apply { parentFile!!.mkdirs() }
                    file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
                    println("   screenshot: $file")
                }
            }
        }
        server.stop()
    }

    /**
     * Collects depth-first: a node's Text entries, then its EditableText, then the texts of its
     * children.
     */
    private fun texts(node: SemanticsNode): List<String> =
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } +
            node.config.getOrNull(SemanticsProperties.EditableText).let { listOfNotNull(it?.text) } +
            node.children.flatMap { texts(it) }
}
