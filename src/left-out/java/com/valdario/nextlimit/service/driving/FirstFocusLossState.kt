package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.AudioFocusState
import kotlinx.coroutines.flow.first

// Suspends until the focus state is anything other than GRANTED.
internal suspend fun AudioAnnouncementCoordinator.firstFocusLossState(): AudioFocusState =
    audioFocusController.focusState.first { it != AudioFocusState.GRANTED }
