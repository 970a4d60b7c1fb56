package com.valdario.nextlimit.core.data.car

import kotlinx.coroutines.flow.Flow

/**
 * Source of raw car connection type values, consumed by
 * [AndroidCarConnectionMonitor].
 */
fun interface CarConnectionGateway {
    /** Flow of raw connection type values. */
    fun connectionTypes(): Flow<Int?>
}
