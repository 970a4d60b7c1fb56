/*
 * Road segment store contract. `open` reports speed-limit availability. Segments can then be
 * looked up near a position within a radius, as those leaving a node, or by segment id. `close`
 * releases the store.
 */
package com.valdario.nextlimit.provider.osm.storage

import com.valdario.nextlimit.core.model.SpeedLimitAvailability
import com.valdario.nextlimit.provider.osm.road.RoadSegment

public interface RoadSegmentStore {
    public fun open(): SpeedLimitAvailability
    public fun nearbySegments(
        latitude: Double,
        longitude: Double,
        radiusMeters: Double,
        limit: Int,
    ): List<RoadSegment>

    public fun outgoingSegments(nodeId: Long): List<RoadSegment>
    public fun segment(segmentId: String): RoadSegment?
    public fun close()
}
