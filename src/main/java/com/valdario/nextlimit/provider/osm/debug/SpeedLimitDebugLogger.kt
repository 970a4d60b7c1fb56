package com.valdario.nextlimit.provider.osm.debug

import com.valdario.nextlimit.core.model.SpeedLimitDiagnostics

/** Receives speed-limit diagnostics for debug output. */
interface SpeedLimitDebugLogger {
    /**
     * Receives each diagnostics record; implementations decide whether to output it.
     */
    fun record(diagnostics: SpeedLimitDiagnostics)
}
