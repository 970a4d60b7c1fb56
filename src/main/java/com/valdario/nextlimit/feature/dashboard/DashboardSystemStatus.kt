package com.valdario.nextlimit.feature.dashboard

/**
 * State of one dashboard subsystem row (position, map, audio), from ready to failed.
 */
enum class DashboardSystemStatus {
    READY,
    INITIALIZING,
    WARNING,
    ERROR,
}
