/*
 * Checks that the Health Connect rationale action resolves inside the app to
 * PermissionsRationaleActivity, that the launched screen shows the XP explanation text, and that
 * tapping the back control finishes the activity.
 */
package com.meldavel.zumostep

import android.content.Intent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PermissionsRationaleTest {
    @get:Rule val compose = createEmptyComposeRule()

    @Test fun healthConnectsRationaleIntentOpensTheScreenAndBackCloses() {
        val app = freshApp()
        val intent = Intent("androidx.health.ACTION_SHOW_PERMISSIONS_RATIONALE").setPackage(app.packageName)
        // Resolving through the package manager, limited to the app's own package, proves that the
        // manifest routes this action to the rationale activity.
        val target = app.packageManager.resolveActivity(intent, 0)!!.activityInfo.name
        assertEquals(PermissionsRationaleActivity::class.java.name, target)
        ActivityScenario.launch<PermissionsRationaleActivity>(intent.setClassName(app, target)).use { scenario ->
            compose.onNodeWithText(app.getString(R.string.explanation_xp_body)).assertExists()
            compose.onNodeWithContentDescription(app.getString(R.string.cd_back)).performClick()
            // isFinishing is read inside onActivity, on the activity's own thread.
            scenario.onActivity { assertTrue(it.isFinishing) }
        }
    }
}
