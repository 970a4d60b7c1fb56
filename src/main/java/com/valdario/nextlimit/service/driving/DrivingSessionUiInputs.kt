/*
 * Bundles the repository, location source, speed limit provider, runtime store and terminal store
 * into one injected object, so a consumer takes one dependency instead of five.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.LocationSource
import com.valdario.nextlimit.core.domain.SpeedLimitProvider

import javax.inject.Inject

class DrivingSessionUiInputs @Inject constructor(
    val repository: DriveSessionRepository,
    val locationSource: LocationSource,
    val speedLimitProvider: SpeedLimitProvider,
    val runtimeStore: DrivingSessionRuntimeStore,
    val terminalStore: DrivingSessionTerminalStore,
)
