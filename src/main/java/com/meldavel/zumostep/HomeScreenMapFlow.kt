/*
 * Adapts a Preferences flow into a flow of step snapshots. Nothing is read until collect runs, and
 * each collection wraps the caller's collector in a new HomeScreenMapCollector.
 */
package com.meldavel.zumostep

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenMapFlow(private val preferences: Flow<Preferences>) : Flow<StepSnapshot?> {
    override suspend fun collect(collector: FlowCollector<StepSnapshot?>) {
        preferences.collect(HomeScreenMapCollector(collector))
    }
}
