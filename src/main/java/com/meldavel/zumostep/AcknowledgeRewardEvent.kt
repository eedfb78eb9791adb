/*
 * Stores acknowledgement of a reward event by passing its id to UserPreferences.
 */
package com.meldavel.zumostep

import android.content.Context

internal suspend fun acknowledgeRewardEvent(context: Context, activeRewardEvent: RewardEvent) {
    UserPreferences.acknowledgeEvent(context, activeRewardEvent.id)
}
