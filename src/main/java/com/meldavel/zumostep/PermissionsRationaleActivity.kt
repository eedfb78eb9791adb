/*
 * Activity whose only job is to show PermissionsRationaleScreen as its Compose content once
 * created.
 */
package com.meldavel.zumostep

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent

class PermissionsRationaleActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContent {
            PermissionsRationaleScreen()
        }
    }
}
