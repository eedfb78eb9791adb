/*
 * Keeps the widget step-sync schedule current for the whole process. When the process starts and
 * each time an activity resumes, it launches a reconciliation on StepSyncCoordinator.scope. A
 * receiver for the user-present broadcast also enqueues an automatic sync tagged UNLOCK. Both
 * paths run on that shared scope and log any exception instead of rethrowing it.
 */
package com.meldavel.zumostep

import android.app.Activity
import android.app.Application
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Bundle
import android.util.Log
import kotlinx.coroutines.launch
import kotlinx.coroutines.withTimeout

class ZumoStepApplication : Application(), Application.ActivityLifecycleCallbacks {
    /**
     * Registered at runtime in onCreate, so it only hears unlocks while this process is alive.
     */
    private val unlockReceiver =
        object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (intent.action != Intent.ACTION_USER_PRESENT) return
                Log.i("ZumoStepSync", "trigger=UNLOCK received pid=${android.os.Process.myPid()}")
                // When no widgets exist, it returns before goAsync, so the broadcast finishes at
                // once with nothing enqueued.
                if (!WidgetSyncScheduler.hasWidgets(context)) return
                // goAsync keeps the broadcast open after onReceive returns, so pending.finish in
                // the finally block must run on every path.
                val pending = goAsync()
                StepSyncCoordinator.scope.launch {
                    try {
                        // Caps the enqueue at 8_000 ms; a timeout throws
                        // TimeoutCancellationException, an Exception, so the catch below logs it.
                        withTimeout(8_000) {
                            WidgetSyncScheduler.automatic(
                                applicationContext,
                                StepRefreshTrigger.UNLOCK,
                            )
                        }
                    } catch (throwable: Exception) {
                        Log.w("ZumoStepSync", "trigger=UNLOCK enqueue_failed", throwable)
                    } finally {
                        pending.finish()
                    }
                }
            }
        }

    override fun onCreate() {
        super.onCreate()
        Log.i("ZumoStepSync", "process_started pid=${android.os.Process.myPid()}")
        // A failed registration is only logged, so startup goes on and reconciles without the
        // unlock trigger.
        runCatching {
            registerReceiver(
                unlockReceiver,
                IntentFilter(Intent.ACTION_USER_PRESENT),
                Context.RECEIVER_EXPORTED,
            )
        }.onFailure { Log.w("ZumoStepSync", "unlock_registration_failed", it) }
        registerActivityLifecycleCallbacks(this)
        reconcile()
    }

    override fun onActivityResumed(activity: Activity) {
        // Runs on every resume with no deduplication, so quick activity switches can launch
        // several overlapping reconciliations.
        reconcile()
    }

    /**
     * Returns at once; the work runs later on the shared scope, and failures are logged, not
     * reported to callers.
     */
    private fun reconcile() {
        StepSyncCoordinator.scope.launch {
            try {
                WidgetSyncScheduler.reconcile(applicationContext)
            } catch (throwable: Exception) {
                Log.w("ZumoStepSync", "schedule_reconciliation_failed", throwable)
            }
        }
    }

    /**
     * The other lifecycle callbacks exist only to satisfy the interface.
     */
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) = Unit
    override fun onActivityStarted(activity: Activity) = Unit
    override fun onActivityPaused(activity: Activity) = Unit
    override fun onActivityStopped(activity: Activity) = Unit
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) = Unit
    override fun onActivityDestroyed(activity: Activity) = Unit
}
