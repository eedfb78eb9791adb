package com.meldavel.zumostep

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

/**
 * Each collect call starts a new collection of the preferences flow, wrapping that caller's
 * collector.
 */
internal class HomeScreenMapFlow(private val thisUnsafeTransform: Flow<Preferences>) : Flow<StepSnapshot?> {
    override suspend fun collect(collector: FlowCollector<StepSnapshot?>) {
        val safeCollector = HomeScreenMapCollector(collector)
        thisUnsafeTransform.collect(safeCollector)
    }
}
