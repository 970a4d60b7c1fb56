/*
 * Four grades of location quality, from GOOD down to UNAVAILABLE.
 */
package com.valdario.nextlimit.core.model

enum class LocationQuality {
    GOOD,
    REDUCED,
    POOR,
    UNAVAILABLE
}
