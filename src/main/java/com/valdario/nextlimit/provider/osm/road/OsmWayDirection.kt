package com.valdario.nextlimit.provider.osm.road

/**
 * Direction of travel relative to the order of an OSM way's nodes.
 */
internal enum class OsmWayDirection {
    FORWARD,
    BACKWARD
}
