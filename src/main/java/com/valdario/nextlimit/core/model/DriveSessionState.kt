/*
 * Lists the six lifecycle states a drive session can be in.
 */
package com.valdario.nextlimit.core.model

enum class DriveSessionState {
    IDLE,
    STARTING,
    ACTIVE,
    DEGRADED,
    STOPPING,
    ERROR,
}
