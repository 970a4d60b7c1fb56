/*
 * Holds a provider confidence score from 0.0 to 1.0 with a flag marking it unknown, and orders
 * scores so that unknown ranks lowest.
 */
package com.valdario.nextlimit.core.model

import kotlin.math.absoluteValue

data class ProviderConfidence(
    val value: Double,
    val isKnown: Boolean = true
) : Comparable<ProviderConfidence> {
    init {
        // NaN and infinities fail these checks, so only finite scores from 0.0 to 1.0 inclusive
        // pass.
        require(value.absoluteValue <= Double.MAX_VALUE && value in 0.0..1.0) {
            "Provider confidence must be between 0.0 and 1.0"
        }
        require(isKnown || value == UNKNOWN_VALUE) {
            "Unknown provider confidence must not carry a synthetic score"
        }
    }

    override fun compareTo(other: ProviderConfidence): Int {
        return when {
            !isKnown && !other.isKnown -> 0
            // Unknown sorts below every known score, even NONE, although both hold 0.0.
            !isKnown -> -1
            !other.isKnown -> 1
            else -> value.compareTo(other.value)
        }
    }

    companion object {
        val UNKNOWN = ProviderConfidence(value = UNKNOWN_VALUE, isKnown = false)
        val NONE = ProviderConfidence(value = 0.0)
        val FULL = ProviderConfidence(value = 1.0)

        private const val UNKNOWN_VALUE = 0.0
    }
}
