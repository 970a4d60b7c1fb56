/*
 * Pairs one diagnostic category with its current health status.
 */
package com.valdario.nextlimit.feature.settings

data class DiagnosticItemUiState(
    val kind: DiagnosticKind,
    val status: DiagnosticStatus,
)
