/*
 * Three emphasis levels, declared from LOW to HIGH.
 */
package com.valdario.nextlimit.feature.dashboard

enum class UpcomingEmphasis {
    LOW,
    NORMAL,
    HIGH,
}
