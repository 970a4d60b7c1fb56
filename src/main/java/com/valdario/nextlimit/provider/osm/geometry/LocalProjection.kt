/*
 * Gives the distance to the nearest point of one piece and the clamped fraction along it.
 */
package com.valdario.nextlimit.provider.osm.geometry

internal data class LocalProjection(
    val distanceMeters: Double,
    val fraction: Double,
)
