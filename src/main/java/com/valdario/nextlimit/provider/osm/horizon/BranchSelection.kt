/*
 * Result of picking where the road continues after a segment: either the next segment with its
 * confidence, the end of the graph, or a stop that carries a reason and a reduced confidence.
 */
package com.valdario.nextlimit.provider.osm.horizon

import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.provider.osm.road.RoadSegment

internal sealed interface BranchSelection {
    data class Next(
        val segment: RoadSegment,
        val confidence: ProviderConfidence,
    ) : BranchSelection

    data object End : BranchSelection

    data class Ambiguous(
        val reason: HorizonStopReason,
        val confidence: ProviderConfidence,
    ) : BranchSelection
}
