/*
 * Lists the status categories for the driving screen; drivingStatusPresentation picks one from
 * session, provider and location state.
 */
package com.valdario.nextlimit.feature.driving

enum class DrivingStatusPresentation {
    INACTIVE,
    SEARCHING_ROUTE,
    ACTIVE,
    GPS_WEAK,
    MAP_UNAVAILABLE,
    DEGRADED,
    STOPPING,
    ERROR,
}
