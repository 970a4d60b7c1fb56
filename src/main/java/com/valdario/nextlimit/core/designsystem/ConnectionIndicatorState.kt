/*
 * Four connection states, from fully connected down to disconnected.
 */
package com.valdario.nextlimit.core.designsystem

enum class ConnectionIndicatorState {
    CONNECTED,
    CONNECTING,
    DEGRADED,
    DISCONNECTED,
}
