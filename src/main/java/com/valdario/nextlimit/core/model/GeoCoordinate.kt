/*
 * Holds a latitude and longitude pair that is validated on construction.
 */
package com.valdario.nextlimit.core.model

/**
 * Geographic coordinates.
 */
data class GeoCoordinate(
    val latitude: Double,
    val longitude: Double
) {
    /**
     * Out-of-range values throw IllegalArgumentException, and the inclusive bounds accept ±90 and
     * ±180.
     */
    init {
        require(latitude in -90.0..90.0)
        require(longitude in -180.0..180.0)
    }
}
