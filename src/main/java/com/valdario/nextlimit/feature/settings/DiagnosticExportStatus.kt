/*
 * Four steps of a diagnostic export: idle, exporting, succeeded or failed.
 */
package com.valdario.nextlimit.feature.settings

enum class DiagnosticExportStatus {
    IDLE,
    EXPORTING,
    SUCCESS,
    ERROR,
}
