/*
 * Holds the diagnostic rows, the detail entries and the export progress. By default position, map
 * data and audio are ready and network is initializing.
 */
package com.valdario.nextlimit.feature.settings

/**
 * With defaults, items holds one entry for each DiagnosticKind in enum order, details is empty and
 * the export is idle.
 */
data class DiagnosticsUiState(
    val items: List<DiagnosticItemUiState> = listOf(
        DiagnosticItemUiState(
            kind = DiagnosticKind.POSITION,
            status = DiagnosticStatus.READY,
        ),
        DiagnosticItemUiState(
            kind = DiagnosticKind.MAP_DATA,
            status = DiagnosticStatus.READY,
        ),
        DiagnosticItemUiState(
            kind = DiagnosticKind.AUDIO,
            status = DiagnosticStatus.READY,
        ),
        DiagnosticItemUiState(
            kind = DiagnosticKind.NETWORK,
            status = DiagnosticStatus.INITIALIZING,
        ),
    ),
    val details: List<DiagnosticDetailUiState> = emptyList(),
    val exportStatus: DiagnosticExportStatus = DiagnosticExportStatus.IDLE,
)
