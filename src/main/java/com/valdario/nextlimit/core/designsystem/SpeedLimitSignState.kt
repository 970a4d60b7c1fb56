/*
 * Tells the sign whether a limit applies now, comes next, or is unknown.
 */
package com.valdario.nextlimit.core.designsystem

enum class SpeedLimitSignState {
    CURRENT,
    UPCOMING,
    UNKNOWN,
}
