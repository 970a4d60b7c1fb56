/*
 * Pairs a decision kind with a reason string for display.
 */
package com.valdario.nextlimit.feature.settings.simulator

data class SimulationDecisionUiState(
    val kind: SimulationDecisionKind,
    val reason: String,
)
