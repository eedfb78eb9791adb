package com.meldavel.zumostep

import android.appwidget.AppWidgetProvider
import android.content.Context

// PLACEHOLDER: to be written
class ZumoStepWidgetProvider : AppWidgetProvider() {
    companion object {
        suspend fun renderAll(context: Context) {}
        fun requestUpdate(context: Context) {}
    }
}
