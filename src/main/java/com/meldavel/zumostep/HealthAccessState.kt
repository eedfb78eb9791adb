/*
 * Records Health Connect step-reading access as four flags, all false by default;
 * canReadBackground requires every flag to be true.
 */
package com.meldavel.zumostep

data class HealthAccessState(
    val available: Boolean = false,
    val stepsGranted: Boolean = false,
    val backgroundSupported: Boolean = false,
    val backgroundGranted: Boolean = false
) {
    val canReadBackground: Boolean
        get() = available && stepsGranted &&
            backgroundSupported && backgroundGranted
}
