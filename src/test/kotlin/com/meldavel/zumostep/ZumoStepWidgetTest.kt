/*
 * Robolectric tests that place the step widget through the shadow AppWidgetManager and check what
 * it renders by reading the content description of its image view, along with which WorkManager
 * unique works it enqueues and how they end. The until helper runs the main looper and polls a
 * condition. The settle helper waits for the sync coordinator's coroutines, and the finished
 * helper waits for a named work, so assertions only run once background refreshes are done. Tests
 * seed step records and permission grants through FakeHealthConnect before the action that depends
 * on them.
 */
package com.meldavel.zumostep

import android.app.Application
import android.appwidget.AppWidgetManager
import android.content.Intent
import android.os.Looper
import android.os.PowerManager
import android.os.Process
import android.view.View
import androidx.work.WorkInfo
import androidx.work.WorkManager
import com.meldavel.zumostep.stubs.FakeHealthConnect
import java.time.LocalDate
import java.time.ZoneId
import kotlinx.coroutines.job
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class ZumoStepWidgetTest {
    private lateinit var ctx: Application
    /**
     * A getter, so each use shadows the manager of the current ctx, which setUp replaces before
     * every test.
     */
    private val widgets get() = shadowOf(AppWidgetManager.getInstance(ctx))

    @Before
    fun setUp() {
        ctx = freshApp()
    }

    /**
     * Idles the main looper before each check so posted widget updates and broadcasts run; 300
     * tries with 50 ms sleeps allow about 15 seconds before the test fails.
     */
    private fun until(check: () -> Boolean) {
        repeat(300) {
            shadowOf(Looper.getMainLooper()).idle()
            if (check()) return
            Thread.sleep(50)
        }
        fail("timed out")
    }

    /**
     * Done when the coordinator scope's job has no children left, meaning no launched sync
     * coroutine is still running.
     */
    private fun settle() = until { StepSyncCoordinator.scope.coroutineContext.job.children.none() }
    private fun work(name: String) = WorkManager.getInstance(ctx).getWorkInfosForUniqueWork(name).get()
    /**
     * all is true on an empty list, so this also returns at once when no work exists under that
     * name.
     */
    private fun finished(name: String) = until { work(name).all { it.state.isFinished } }
    private fun described(id: Int) =
        widgets.getViewFor(id).findViewById<View>(R.id.widget_image).contentDescription.toString()

    private fun place(): Int {
        val id = widgets.createWidget(ZumoStepWidgetProvider::class.java, R.layout.zumo_step_widget)
        // Returns only once the description differs from widget_description, so callers read a
        // view the provider has replaced.
        until { described(id) != ctx.getString(R.string.widget_description) }
        return id
    }

    @Test
    fun placedWidgetRendersEmptyCache() {
        val text = described(place())
        // With nothing cached, the friend_today value is a dash and the text ends with
        // widget_open_to_sync.
        assertTrue(text.startsWith("${ctx.getString(R.string.friend_today)}: —. "))
        assertTrue(text.endsWith(ctx.getString(R.string.widget_open_to_sync)))
    }

    @Test
    fun tapRunsManualRefreshAndRerenders() {
        val midnight = LocalDate.now().atStartOfDay(ZoneId.systemDefault()).toInstant()
        // A single 1 ms record of 4321 steps starting at local midnight, so all of it falls inside
        // today.
        FakeHealthConnect.addSteps(midnight, midnight.plusMillis(1), 4321)
        // Placed without background access, so no automatic refresh runs first.
        val id = place()
        settle()
        FakeHealthConnect.grant(ctx, FakeHealthConnect.READ_STEPS, FakeHealthConnect.READ_IN_BACKGROUND)
        widgets.getViewFor(id).performClick()
        // widget_as_of is formatted with an empty argument, so the wait ends once the text
        // contains that phrase, whatever value the refresh put in it.
        until { described(id).contains(ctx.getString(R.string.widget_as_of, "")) }
        // 4321 is grouped as "4,321" and shown against 10,000.
        assertTrue(described(id).contains("4,321 / 10,000"))
        finished(WidgetSyncScheduler.MANUAL)
        // Exactly one manual work exists under the unique name, and it succeeded.
        assertEquals(listOf(WorkInfo.State.SUCCEEDED), work(WidgetSyncScheduler.MANUAL).map { it.state })
    }

    @Test
    fun backgroundPermissionDecidesPeriodicWork() {
        FakeHealthConnect.grant(ctx, FakeHealthConnect.READ_STEPS, FakeHealthConnect.READ_IN_BACKGROUND)
        val id = place()
        // With both permissions granted, placing the widget leads to enqueued periodic work.
        until { work(WidgetSyncScheduler.PERIODIC).any { it.state == WorkInfo.State.ENQUEUED } }
        settle()
        finished(WidgetSyncScheduler.AUTOMATIC)

        // Only background reads are revoked while READ_STEPS stays granted. After the tap, the
        // text ends with widget_permission_needed and every periodic work is CANCELLED.
        ctx.packageManager.revokeRuntimePermission(ctx.packageName, FakeHealthConnect.READ_IN_BACKGROUND, Process.myUserHandle())
        widgets.getViewFor(id).performClick()
        until { described(id).endsWith(ctx.getString(R.string.widget_permission_needed)) }
        finished(WidgetSyncScheduler.MANUAL)
        assertTrue(work(WidgetSyncScheduler.PERIODIC).all { it.state == WorkInfo.State.CANCELLED })
    }

    @Test
    fun unlockEnqueuesAutomaticOnlyWithWidgetAndScreenOn() {
        FakeHealthConnect.grant(ctx, FakeHealthConnect.READ_STEPS, FakeHealthConnect.READ_IN_BACKGROUND)
        val power = shadowOf(ctx.getSystemService(PowerManager::class.java))
        fun unlock() {
            ctx.sendBroadcast(Intent(Intent.ACTION_USER_PRESENT))
            settle()
        }
        // With no widget placed, an unlock enqueues no automatic work.
        unlock()
        assertTrue(work(WidgetSyncScheduler.AUTOMATIC).isEmpty())
        place()
        settle()
        finished(WidgetSyncScheduler.AUTOMATIC)
        // Pruning removes the finished automatic work, so the later isEmpty and size checks count
        // only work enqueued afterwards.
        WorkManager.getInstance(ctx).pruneWork().result.get()
        power.turnScreenOn(false)
        unlock()
        assertTrue(work(WidgetSyncScheduler.AUTOMATIC).isEmpty())
        power.turnScreenOn(true)
        unlock()
        // With the screen on and a widget placed, a single unlock gives exactly one automatic
        // work.
        assertEquals(1, work(WidgetSyncScheduler.AUTOMATIC).size)
        finished(WidgetSyncScheduler.AUTOMATIC)
    }
}
