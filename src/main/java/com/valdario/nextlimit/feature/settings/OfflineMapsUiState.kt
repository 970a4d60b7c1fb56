/*
 * Holds the offline maps screen's state, whose defaults describe a first load: loading, no
 * regions, automatic updates off, Wi-Fi only, no error.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.OfflineUpdateNetworkPolicy

data class OfflineMapsUiState(
    val regions: List<OfflineRegionUiState> = emptyList(),
    val automaticUpdatesEnabled: Boolean = false,
    val networkPolicy: OfflineUpdateNetworkPolicy = OfflineUpdateNetworkPolicy.WIFI_ONLY,
    val loading: Boolean = true,
    val error: Boolean = false,
)
