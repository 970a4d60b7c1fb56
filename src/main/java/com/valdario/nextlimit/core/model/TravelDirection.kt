/*
 * The two directions of travel, used to match direction-specific restrictions.
 */
package com.valdario.nextlimit.core.model

enum class TravelDirection {
    FORWARD,
    BACKWARD,
}
