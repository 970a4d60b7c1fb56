/*
 * The possible states of GPS registration, from unavailable to active.
 */
package com.valdario.nextlimit.core.data.location

enum class GpsRegistrationState {
    UNAVAILABLE,
    WAITING_FOR_PROVIDER,
    ACTIVE,
}
