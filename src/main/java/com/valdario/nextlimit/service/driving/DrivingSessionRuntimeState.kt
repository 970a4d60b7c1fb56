/*
 * Holds whether a driving session was requested and any mute deadline.
 */
package com.valdario.nextlimit.service.driving

import java.time.Instant

data class DrivingSessionRuntimeState(
    val sessionRequested: Boolean = false,
    val mutedUntil: Instant? = null,
)
