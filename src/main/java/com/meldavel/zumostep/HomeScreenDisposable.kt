/*
 * Builds the Compose dispose handler that stops the home screen's refresh job and its lifecycle
 * observer.
 */
package com.meldavel.zumostep

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.Job

internal fun homeScreenDisposable(
    refreshJob: AtomicReference<Job?>,
    lifecycleOwner: LifecycleOwner,
    observer: LifecycleEventObserver
) =
    object : DisposableEffectResult {
        // The reference is read only here, so whichever job was stored last gets cancelled, and a
        // null job is skipped.
        override fun dispose() {
            // Cancel the refresh loop and stop observing the lifecycle
            refreshJob.get()?.cancel()
            lifecycleOwner.lifecycle.removeObserver(observer)
        }
    }
