/*
 * Exposes speed-limit diagnostics as a StateFlow, which always holds a latest value.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeedLimitDiagnostics
import kotlinx.coroutines.flow.StateFlow

interface SpeedLimitDiagnosticsSource {
    val diagnostics: StateFlow<SpeedLimitDiagnostics>
}
