/*
 * Forwards each speech-engine state to the coordinator's updateSpeechState, so that a flow of
 * speech states can be collected directly into the coordinator.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.SpeechEngineState
import kotlinx.coroutines.flow.FlowCollector

internal class SpeechStateCollector(
    private val coordinator: DrivingSessionCoordinator,
) : FlowCollector<SpeechEngineState> {
    override suspend fun emit(value: SpeechEngineState) {
        coordinator.updateSpeechState(value)
    }
}
