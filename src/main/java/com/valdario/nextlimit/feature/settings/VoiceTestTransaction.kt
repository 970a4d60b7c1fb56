/*
 * Mutable per-run flags that tell cleanup which speech and focus resources to release.
 */
package com.valdario.nextlimit.feature.settings

internal data class VoiceTestTransaction(
    var focusGranted: Boolean = false,
    var speechStarted: Boolean = false,
    var speechFinished: Boolean = false,
)
