/*
 * Lists the conditions that can end a horizon pass.
 */
package com.valdario.nextlimit.provider.osm.horizon

enum class HorizonStopReason {
    END_OF_GRAPH,
    AMBIGUOUS_BRANCH,
    IMPROBABLE_TURN,
    CYCLE,
    MAXIMUM_DISTANCE,
    MAXIMUM_CHANGES,
    MAXIMUM_SEGMENTS,
}
