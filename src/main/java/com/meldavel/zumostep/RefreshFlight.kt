package com.meldavel.zumostep

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.async
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * Shares one running operation between concurrent callers; callers that arrive while
 * it is active join it, and the operation is repeated until [run]'s accept check passes.
 */
internal class RefreshFlight<T>(private val scope: CoroutineScope) {
    private val lock = Mutex()
    private var active: Deferred<T>? = null

    suspend fun run(
        onJoin: () -> Unit = {},
        accept: (T) -> Boolean = { true },
        operation: suspend () -> T
    ): T {
        while (true) {
            val request = lock.withLock {
                // A completed or cancelled run is never rejoined, so a new operation starts
                // instead.
                val existing = active?.takeIf { it.isActive }
                if (existing != null) {
                    onJoin()
                    existing
                } else {
                    // Started lazily and only after being stored in active, so a run that finishes
                    // at once is still recorded before anyone else checks.
                    scope.async(start = CoroutineStart.LAZY) { operation() }.also {
                        active = it
                        it.start()
                    }
                }
            }
            // Awaited outside the lock so other callers can join meanwhile; a failure in operation
            // is rethrown to every caller sharing it.
            val result = request.await()
            // A rejected result repeats the loop, which joins a newer run or starts one.
            if (accept(result)) return result
        }
    }
}
