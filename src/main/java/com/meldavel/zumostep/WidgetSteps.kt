/*
 * Holds optional today and week step counts with a timestamp.
 */
package com.meldavel.zumostep

data class WidgetSteps(
    val today: Long? = null,
    val week: Long? = null,
    val timestamp: Long? = null,
)
