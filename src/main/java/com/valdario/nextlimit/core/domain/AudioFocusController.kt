/*
 * Abstracts audio focus: the current state is observed through a StateFlow, while requesting focus
 * for a behavior and abandoning it are suspending calls.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.AudioFocusResult
import com.valdario.nextlimit.core.model.AudioFocusState
import kotlinx.coroutines.flow.StateFlow

interface AudioFocusController {
    val focusState: StateFlow<AudioFocusState>
    suspend fun requestFocus(behavior: AudioBehavior): AudioFocusResult
    suspend fun abandonFocus()
}
