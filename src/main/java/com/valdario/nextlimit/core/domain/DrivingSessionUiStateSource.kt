/*
 * Read-only stream of the driving-session UI state for observers to collect.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DrivingSessionUiState

import kotlinx.coroutines.flow.StateFlow

interface DrivingSessionUiStateSource {
    val uiState: StateFlow<DrivingSessionUiState>
}
