/*
 * Hosts the app's Compose UI: on creation the activity turns on edge-to-edge drawing, then sets
 * AppContent as its content.
 */
package com.meldavel.zumostep

import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.enableEdgeToEdge

class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        enableEdgeToEdge()
        setContent {
            AppContent()
        }
    }
}
