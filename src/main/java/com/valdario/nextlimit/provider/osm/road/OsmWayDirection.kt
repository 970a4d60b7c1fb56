package com.valdario.nextlimit.provider.osm.road

/**
 * Direction of travel relative to the order of an OSM way's nodes.
 */
enum class OsmWayDirection {
    FORWARD,
    BACKWARD
}
