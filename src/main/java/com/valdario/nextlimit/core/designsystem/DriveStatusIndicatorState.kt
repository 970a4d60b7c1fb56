/*
 * Six drive states, from idle through active to stopping and error.
 */
package com.valdario.nextlimit.core.designsystem

enum class DriveStatusIndicatorState {
    IDLE,
    STARTING,
    ACTIVE,
    DEGRADED,
    STOPPING,
    ERROR,
}
