/*
 * Three-valued kind tag carried by each SimulationDecisionUiState.
 */
package com.valdario.nextlimit.feature.settings.simulator

enum class SimulationDecisionKind { WAIT, SPEAK, SKIP }
