/*
 * Contract for a driving-assist engine that also serves speed-limit diagnostics: prepare reports
 * availability, each position update or loss returns the resulting state, and state streams it as
 * a nullable value.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DrivingAssistState
import com.valdario.nextlimit.core.model.SpeedLimitAvailability
import com.valdario.nextlimit.core.model.VehicleLocation

import java.time.Instant

import kotlinx.coroutines.flow.StateFlow

interface DrivingAssistService : SpeedLimitDiagnosticsSource {
    val state: StateFlow<DrivingAssistState?>

    suspend fun prepare(): SpeedLimitAvailability

    suspend fun updatePosition(position: VehicleLocation): DrivingAssistState

    suspend fun onPositionUnavailable(observedAt: Instant): DrivingAssistState

    suspend fun reset()
}
