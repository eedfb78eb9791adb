/*
 * Lists the reasons a sync can be skipped, carried by StepSyncResult.Skipped.
 */
package com.meldavel.zumostep

enum class SyncSkip {
    SCREEN_OFF,
    NO_WIDGET,
    STEPS_PERMISSION,
    BACKGROUND_PERMISSION,
    UNSUPPORTED,
    UNAVAILABLE,
}
