/*
 * Enumerates the two units, kilometres and miles per hour, for expressing speeds.
 */
package com.valdario.nextlimit.core.model

enum class SpeedUnit {
    KILOMETERS_PER_HOUR,
    MILES_PER_HOUR
}
