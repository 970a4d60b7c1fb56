/*
 * Holds a positive speed limit in its own unit and also gives it in kilometres per hour.
 */
package com.valdario.nextlimit.core.model

import kotlin.math.roundToInt

data class SpeedLimit(
    val value: Int,
    val unit: SpeedUnit = SpeedUnit.KILOMETERS_PER_HOUR,
) {
    init {
        require(value > 0) { "value must be positive" }
    }

    val kilometersPerHour:
        Int
        get() =
            when (unit) {
                SpeedUnit.KILOMETERS_PER_HOUR -> value
                // Rounds to the nearest whole number: 50 mph gives 80.4672, so the result is 80.
                SpeedUnit.MILES_PER_HOUR -> (value * MILES_TO_KILOMETERS).roundToInt()
            }

    private companion object {
        const val MILES_TO_KILOMETERS = 1.609344
    }
}
