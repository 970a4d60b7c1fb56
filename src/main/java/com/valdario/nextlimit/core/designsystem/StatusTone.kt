/*
 * Severity levels that StatusDot turns into colors through color().
 */
package com.valdario.nextlimit.core.designsystem

enum class StatusTone {
    NEUTRAL,
    ACCENT,
    SUCCESS,
    WARNING,
    DANGER,
}
