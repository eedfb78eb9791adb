/*
 * Widget sync states; the scheduler sets LOADING and ERROR.
 */
package com.meldavel.zumostep

enum class WidgetSyncStatus {
    IDLE,
    LOADING,
    PERMISSION,
    UNSUPPORTED,
    ERROR,
}
