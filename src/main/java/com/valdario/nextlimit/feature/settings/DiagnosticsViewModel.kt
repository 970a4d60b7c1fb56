/*
 * Merges five runtime sources into one diagnostics screen state and writes that state to a
 * document as JSON on request. The combined upstream data rebuilds the state on each emission,
 * while exportStatus is the only field the view model sets itself, and each rebuild carries it
 * over. An export reads the current state, marks it EXPORTING, then writes in a coroutine and
 * stores SUCCESS or ERROR when the writer returns.
 */
package com.valdario.nextlimit.feature.settings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DiagnosticDocumentWriter
import com.valdario.nextlimit.core.domain.DynamicRoadDataSynchronizer
import com.valdario.nextlimit.core.domain.GpsReplayController
import com.valdario.nextlimit.core.domain.NetworkStatusSource
import com.valdario.nextlimit.core.domain.OfflineMapManager
import com.valdario.nextlimit.core.domain.SpeedLimitDiagnosticsSource
import javax.inject.Inject
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class DiagnosticsViewModel @Inject constructor(
    diagnosticsSource: SpeedLimitDiagnosticsSource,
    offlineMapManager: OfflineMapManager,
    dynamicRoadDataSynchronizer: DynamicRoadDataSynchronizer,
    networkStatusSource: NetworkStatusSource,
    gpsReplayController: GpsReplayController,
    private val diagnosticDocumentWriter: DiagnosticDocumentWriter,
    private val clock: Clock,
) : ViewModel() {
    private val mutableUiState = MutableStateFlow(DiagnosticsUiState())
    val uiState: StateFlow<DiagnosticsUiState> = mutableUiState.asStateFlow()

    init {
        viewModelScope.launch {
            // combine emits nothing until all five sources have emitted at least once, and after
            // that it emits again whenever any one of them changes.
            combine(
                diagnosticsSource.diagnostics,
                offlineMapManager.statuses,
                dynamicRoadDataSynchronizer.state,
                networkStatusSource.status,
                gpsReplayController.state,
            ) { diagnostics, offlineStatuses, dynamicSync, network, replay ->
                DiagnosticRuntimeState(
                    diagnostics = diagnostics,
                    offlineStatuses = offlineStatuses,
                    dynamicSync = dynamicSync,
                    network = network,
                    replay = replay,
                )
            }.collect { runtime ->
                mutableUiState.update {
                    // Copying exportStatus from the previous state stops a runtime update that
                    // arrives mid-export from resetting the export progress.
                    runtime.toUiState(includeDetails = true).copy(exportStatus = it.exportStatus)
                }
            }
        }
    }

    fun exportDiagnostic(documentUri: String) {
        // A request made while an export is still running is ignored, so only one write is in
        // flight from this path.
        if (mutableUiState.value.exportStatus == DiagnosticExportStatus.EXPORTING) return
        // The JSON is built from the state at call time, stamped by the injected clock, so runtime
        // updates during the write do not change what is saved.
        val content = mutableUiState.value.toDiagnosticJson(generatedAt = clock.now())
        // EXPORTING is set before the coroutine starts, so an immediate second call already hits
        // the guard above.
        mutableUiState.update { it.copy(exportStatus = DiagnosticExportStatus.EXPORTING) }
        viewModelScope.launch {
            val result = diagnosticDocumentWriter.write(documentUri, content)
            mutableUiState.update {
                it.copy(
                    exportStatus = when {
                        // Any result that is not a success, including a failure from the writer,
                        // ends in ERROR.
                        result.isSuccess -> DiagnosticExportStatus.SUCCESS
                        else -> DiagnosticExportStatus.ERROR
                    },
                )
            }
        }
    }
}
