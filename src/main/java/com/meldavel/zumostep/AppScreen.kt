/*
 * Enum of four screen identifiers; ordinal order follows declaration order.
 */
package com.meldavel.zumostep

enum class AppScreen {
    Home,
    Progress,
    Friends,
    Settings
}
