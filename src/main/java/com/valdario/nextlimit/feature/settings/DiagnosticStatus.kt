/*
 * Four health levels for a diagnostic item, from ready to error.
 */
package com.valdario.nextlimit.feature.settings

enum class DiagnosticStatus {
    READY,
    INITIALIZING,
    WARNING,
    ERROR,
}
