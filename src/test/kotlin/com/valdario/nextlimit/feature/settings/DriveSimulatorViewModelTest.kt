/*
 * Runs the drive simulator view model over a DriveSimulationRunner that wraps a real
 * SpeedAnnouncementEngine, with every dispatcher set to Unconfined so selectScenario and scrubTo
 * have updated uiState by the time they return. The single test reads the overlay twice in one
 * scenario: first the engine waits outside the lead window, then it speaks inside it and a
 * cooldown starts.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.domain.DispatcherProvider
import com.valdario.nextlimit.core.domain.SpeedAnnouncementEngine
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulationRunner
import com.valdario.nextlimit.feature.settings.simulator.DriveSimulatorViewModel
import com.valdario.nextlimit.feature.settings.simulator.SimulationDecisionKind
import com.valdario.nextlimit.feature.settings.simulator.SimulationScenarioId
import kotlinx.coroutines.Dispatchers
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test

/** The simulator replays a built-in scenario through the real announcement engine. */
class DriveSimulatorViewModelTest {
    /**
     * All three dispatchers are Unconfined, so no test scheduler or waiting is needed.
     */
    private val dispatchers = object : DispatcherProvider {
        override val main = Dispatchers.Unconfined
        override val default = Dispatchers.Unconfined
        override val io = Dispatchers.Unconfined
    }

    @Test
    fun changeAheadWaitsOutsideTheLeadWindowAndIsSpokenInsideIt() {
        val viewModel = DriveSimulatorViewModel(DriveSimulationRunner(SpeedAnnouncementEngine()), dispatchers)
        viewModel.selectScenario(SimulationScenarioId.COUNTRY_90_TO_70)

        // 270 m ahead at 86 km/h: beyond the 8 s lead distance (about 191 m).
        val far = viewModel.uiState.value.overlay
        // 86 km/h is about 23.9 m/s, and 8 s of that gives the roughly 191 m trigger distance,
        // below the 270 m candidate, so the decision is WAIT.
        assertEquals(SimulationDecisionKind.WAIT, far.lastDecision?.kind)
        assertEquals("OUTSIDE_LEAD_WINDOW", far.lastDecision?.reason)
        assertTrue(far.candidateDistanceMeters!! > far.triggerDistanceMeters!!)
        // Nothing has been spoken yet at this point.
        assertNull(far.lastSpokenAnnouncement)

        // 185 m ahead, after two sightings: inside the window, so the change is spoken once.
        viewModel.scrubTo(3_000L)
        // Read after scrubbing to 3000 ms into the scenario.
        val near = viewModel.uiState.value.overlay
        assertEquals(SimulationDecisionKind.SPEAK, near.lastDecision?.kind)
        assertTrue(near.candidateDistanceMeters!! <= near.triggerDistanceMeters!!)
        assertNotNull(near.lastSpokenAnnouncement)
        // A running cooldown right after speaking is what keeps the same change from being spoken
        // again.
        assertTrue(near.cooldownRemainingMs > 0L)
    }
}
