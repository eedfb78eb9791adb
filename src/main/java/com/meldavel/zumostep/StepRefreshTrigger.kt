/*
 * Sources of a step refresh; refreshSkip relaxes checks only for APP.
 */
package com.meldavel.zumostep

internal enum class StepRefreshTrigger {
    APP,
    MANUAL,
    UNLOCK,
    PERIODIC,
    WIDGET_ADDED,
    DATE_CHANGED,
    PERMISSION_GRANTED,
}
