/*
 * Holds one snapshot of what the simulator overlay shows: speed, current and upcoming limits, the
 * candidate change with its trigger distance, the last decision and announcement, and the
 * remaining cooldown.
 */
package com.valdario.nextlimit.feature.settings.simulator

import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth

/**
 * The two status fields and the cooldown must always be given, while limits, distances,
 * confidence, decision and announcement may be null.
 */
data class SimulationOverlayUiState(
    val simulatedSpeedKph: Double,
    val currentLimitKph: Int?,
    val upcomingChanges: List<SimulationUpcomingChange>,
    val candidateLimitKph: Int?,
    val candidateDistanceMeters: Double?,
    val triggerDistanceMeters: Double?,
    val lastDecision: SimulationDecisionUiState?,
    val lastSpokenAnnouncement: String?,
    val cooldownRemainingMs: Long,
    val providerConfidence: Double?,
    val locationQuality: LocationQuality,
    val providerHealth: ProviderHealth,
)
