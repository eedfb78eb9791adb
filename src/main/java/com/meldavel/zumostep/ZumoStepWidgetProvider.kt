/*
 * Receives the home-screen widget's broadcasts and draws the widget. Refresh taps and date changes
 * go to WidgetSyncScheduler. Platform updates and resizes redraw from stored data, and placing the
 * first widget or removing the last one reconciles scheduling. Each callback's work runs in
 * StepSyncCoordinator.scope through launch, which holds the broadcast open with goAsync until that
 * work ends. Rendering is serialised by a mutex; it reads the datastore once and draws one bitmap
 * per widget id, each with a tap that sends the refresh action back to this provider.
 * requestUpdate lets other code ask for a redraw of every placed widget.
 */
package com.meldavel.zumostep

import android.app.PendingIntent
import android.appwidget.AppWidgetManager
import android.appwidget.AppWidgetProvider
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.util.SizeF
import android.view.View
import android.widget.RemoteViews
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class ZumoStepWidgetProvider : AppWidgetProvider() {

    override fun onReceive(context: Context, intent: Intent) {
        // The refresh and date-change actions are handled here and not passed to super; super
        // turns the standard widget actions into onUpdate and the other callbacks.
        when (intent.action) {
            ACTION_REFRESH -> launch(context) { WidgetSyncScheduler.manual(it) }
            Intent.ACTION_DATE_CHANGED -> launch(context) {
                WidgetSyncScheduler.automatic(it, StepRefreshTrigger.DATE_CHANGED)
            }
            else -> super.onReceive(context, intent)
        }
    }

    /**
     * Only stored data is redrawn here; no steps are read.
     */
    override fun onUpdate(context: Context, appWidgetManager: AppWidgetManager, appWidgetIds: IntArray) {
        launch(context) { render(it, appWidgetIds) }
    }

    override fun onAppWidgetOptionsChanged(
        context: Context,
        appWidgetManager: AppWidgetManager,
        appWidgetId: Int,
        newOptions: Bundle,
    ) {
        // A resize changes only this widget's options, so only it is redrawn, at its new size.
        launch(context) { render(it, intArrayOf(appWidgetId)) }
    }

    // The platform sends ENABLED when the first widget is placed and DISABLED when the last one
    // is removed.
    override fun onEnabled(context: Context) {
        launch(context) {
            WidgetSyncScheduler.reconcile(it)
            WidgetSyncScheduler.automatic(it, StepRefreshTrigger.WIDGET_ADDED)
        }
    }

    override fun onDisabled(context: Context) {
        launch(context) { WidgetSyncScheduler.reconcile(it) }
    }

    private fun launch(context: Context, block: suspend (Context) -> Unit) {
        // Work gets the application context, which is not tied to this receiver call.
        val appContext = context.applicationContext
        // Null when a callback is called directly rather than from onReceive.
        val pending = goAsync()
        // Failures are logged and swallowed, and finish runs in finally, so the held broadcast is
        // released on success and on failure.
        StepSyncCoordinator.scope.launch {
            try {
                block(appContext)
            } catch (throwable: Exception) {
                Log.w(TAG, "widget_broadcast_failed", throwable)
            } finally {
                pending?.finish()
            }
        }
    }

    companion object {
        private const val TAG = "ZumoStepSync"
        private const val ACTION_REFRESH = "com.meldavel.zumostep.action.REFRESH_WIDGET"

        // One render at a time, so the last render applied is also the last one that read the
        // store.
        private val rendering = Mutex()

        private fun widgetIds(context: Context): IntArray =
            AppWidgetManager.getInstance(context)
                .getAppWidgetIds(ComponentName(context, ZumoStepWidgetProvider::class.java))

        suspend fun renderAll(context: Context) {
            render(context, widgetIds(context))
        }

        private suspend fun render(context: Context, appWidgetIds: IntArray): Unit = rendering.withLock {
            // A single snapshot feeds goal, progression, cached steps and status, so one render
            // never mixes two store states.
            val prefs = context.dataStore.data.first()
            val goal = prefs[UserPreferences.DAILY_GOAL_KEY] ?: UserPreferences.DEFAULT_DAILY_GOAL
            val progression = UserPreferences.progressionFromPreferences(prefs)
            val data = WidgetDisplayData(
                WidgetStepCache.read(prefs),
                goal,
                weeklyStepGoal(goal, progression),
                homeLevelProgress(progression),
                WidgetStepCache.status(prefs),
            )
            val manager = AppWidgetManager.getInstance(context)
            // The same request code and intent give the same PendingIntent for every widget and
            // every render.
            val refresh = PendingIntent.getBroadcast(
                context,
                0,
                Intent(context, ZumoStepWidgetProvider::class.java).setAction(ACTION_REFRESH),
                PendingIntent.FLAG_IMMUTABLE,
            )
            // Each widget gets its own bitmap, sized from its own options.
            for (id in appWidgetIds) {
                val views = RemoteViews(context.packageName, R.layout.zumo_step_widget)
                views.setImageViewBitmap(R.id.widget_image, WidgetRenderer.render(context, size(manager.getAppWidgetOptions(id)), data))
                views.setContentDescription(R.id.widget_image, WidgetRenderer.description(context, data))
                // The progress indicator is visible only while the sync status is LOADING.
                views.setViewVisibility(
                    R.id.widget_refresh_progress,
                    if (data.syncStatus == WidgetSyncStatus.LOADING) View.VISIBLE else View.GONE,
                )
                // A tap anywhere on the widget root sends ACTION_REFRESH back to onReceive.
                views.setOnClickPendingIntent(R.id.widget_root, refresh)
                manager.updateAppWidget(id, views)
            }
        }

        // In portrait the widget is its min width wide and its max height tall. Without options
        // it gets the minimum size of zumo_step_widget_info.
        private fun size(options: Bundle): SizeF {
            // Example: a min width of 320 and a max height of 180 give SizeF(320, 180); if either
            // is 0, SizeF(250, 110) is used.
            val width = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MIN_WIDTH)
            val height = options.getInt(AppWidgetManager.OPTION_APPWIDGET_MAX_HEIGHT)
            return if (width > 0 && height > 0) SizeF(width.toFloat(), height.toFloat()) else SizeF(250f, 110f)
        }

        fun requestUpdate(context: Context) {
            val ids = widgetIds(context)
            // With no widgets placed, nothing is broadcast.
            if (ids.isEmpty()) return
            // The explicit intent reaches only this provider, where super.onReceive turns it into
            // onUpdate and a render of these ids.
            context.sendBroadcast(
                Intent(context, ZumoStepWidgetProvider::class.java)
                    .setAction(AppWidgetManager.ACTION_APPWIDGET_UPDATE)
                    .putExtra(AppWidgetManager.EXTRA_APPWIDGET_IDS, ids),
            )
        }
    }
}
