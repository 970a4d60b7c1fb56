/*
 * Decides whether a change between two confirmed limits is spoken, from the direction of the
 * change and the matching policy flag.
 */
@file:JvmName("CurrentSpeedLimitAnnouncementEngineKt")

package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeedLimit

internal fun AnnouncementPreferences.shouldAnnounceTransition(
    previousLimit: SpeedLimit,
    currentLimit: SpeedLimit,
): Boolean =
    when {
        // Equal speeds fall to the final branch and give false.
        currentLimit.kilometersPerHour < previousLimit.kilometersPerHour ->
            policy.announceSpeedReductions
        currentLimit.kilometersPerHour > previousLimit.kilometersPerHour ->
            policy.announceSpeedIncreases
        else -> false
    }
