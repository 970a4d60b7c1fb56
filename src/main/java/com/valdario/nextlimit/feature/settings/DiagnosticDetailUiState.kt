/*
 * Pairs a diagnostic detail kind with its value as text.
 */
package com.valdario.nextlimit.feature.settings

data class DiagnosticDetailUiState(
    val kind: DiagnosticDetailKind,
    val value: String,
)
