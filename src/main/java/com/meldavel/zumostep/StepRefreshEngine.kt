/*
 * Pure checks that decide whether a step refresh should run and whether a cached snapshot is still
 * valid.
 */
package com.meldavel.zumostep

import java.time.Instant
import java.time.ZoneId

/**
 * Checks run in order and the first failure gives the reason. APP skips the widget, screen and
 * background checks but still needs availability and step permission.
 */
internal fun refreshSkip(
    trigger: StepRefreshTrigger,
    interactive: Boolean,
    hasWidget: Boolean,
    access: HealthAccessState,
): SyncSkip? = when {
    trigger != StepRefreshTrigger.APP && !hasWidget -> SyncSkip.NO_WIDGET
    trigger != StepRefreshTrigger.APP && !interactive -> SyncSkip.SCREEN_OFF
    !access.available -> SyncSkip.UNAVAILABLE
    !access.stepsGranted -> SyncSkip.STEPS_PERMISSION
    trigger != StepRefreshTrigger.APP && !access.backgroundSupported -> SyncSkip.UNSUPPORTED
    trigger != StepRefreshTrigger.APP && !access.backgroundGranted -> SyncSkip.BACKGROUND_PERMISSION
    else -> null
}

/**
 * Valid only in the same zone, not sampled in the future, and on today's local date.
 */
internal fun snapshotIsCurrent(
    snapshot: StepSnapshot,
    now: Instant,
    zone: ZoneId,
): Boolean =
    snapshot.zoneId == zone.id &&
        !now.isBefore(snapshot.sampledAt) &&
        snapshot.date == now.atZone(zone).toLocalDate()
