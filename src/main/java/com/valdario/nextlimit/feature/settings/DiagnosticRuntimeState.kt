/*
 * Bundles one snapshot of the runtime inputs for diagnostics: speed limit diagnostics, offline map
 * statuses, dynamic data sync, network connection and GPS replay.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.domain.DynamicDataSyncState
import com.valdario.nextlimit.core.model.GpsReplayState
import com.valdario.nextlimit.core.model.NetworkConnection
import com.valdario.nextlimit.core.model.OfflineMapStatus
import com.valdario.nextlimit.core.model.SpeedLimitDiagnostics

/**
 * offlineStatuses is keyed by String, so an empty map means there are no offline map statuses.
 */
internal data class DiagnosticRuntimeState(
    val diagnostics: SpeedLimitDiagnostics,
    val offlineStatuses: Map<String, OfflineMapStatus>,
    val dynamicSync: DynamicDataSyncState,
    val network: NetworkConnection,
    val replay: GpsReplayState,
)
