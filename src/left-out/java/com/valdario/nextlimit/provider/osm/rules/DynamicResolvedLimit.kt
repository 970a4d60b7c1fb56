/*
 * Holds a resolved speed limit with its dynamic data source, confidence and update time, and turns
 * it into a SpeedLimitInfo.
 */
package com.valdario.nextlimit.provider.osm.rules

import com.valdario.nextlimit.core.model.DynamicRoadDataSource
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.SpeedLimitSource
import java.time.Instant

private data class DynamicResolvedLimit(
    val speedLimit: SpeedLimit,
    val source: DynamicRoadDataSource,
    val confidence: ProviderConfidence,
    val updatedAt: Instant,
) {
    /**
     * The caller's resolvedSource replaces the stored DynamicRoadDataSource in the result, and
     * updatedAt is not carried over.
     */
    fun toInfo(resolvedSource: SpeedLimitSource): SpeedLimitInfo =
        SpeedLimitInfo(
            speedLimit = speedLimit,
            source = resolvedSource,
            confidence = confidence,
        )
}
