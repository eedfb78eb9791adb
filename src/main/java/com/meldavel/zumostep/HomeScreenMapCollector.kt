/*
 * Turns each Preferences value from DataStore into a possibly null step snapshot through
 * WidgetStepCache.snapshot and forwards it downstream.
 */
package com.meldavel.zumostep

import androidx.datastore.preferences.core.Preferences

import kotlinx.coroutines.flow.FlowCollector

internal class HomeScreenMapCollector(private val downstream: FlowCollector<StepSnapshot?>) : FlowCollector<Preferences> {
    override suspend fun emit(value: Preferences) {
        downstream.emit(WidgetStepCache.snapshot(value))
    }
}
