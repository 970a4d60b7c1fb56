/*
 * Bundles vehicle motion, the speed-limit snapshot, announcement preferences and the evaluation
 * time into one module-internal value.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant

internal data class DecisionInput(
    val motion: VehicleMotion,
    val snapshot: SpeedLimitSnapshot,
    val preferences: AnnouncementPreferences,
    val now: Instant,
)
