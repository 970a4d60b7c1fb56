/*
 * Pairs an output location with the location used as input for quality evaluation.
 */
package com.valdario.nextlimit.core.data.location

import com.valdario.nextlimit.core.model.VehicleLocation

data class ProcessedLocation(
    val location: VehicleLocation,
    val qualityInput: VehicleLocation
)
