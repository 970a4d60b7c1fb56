/*
 * Simulates a drive session in memory by replaying four scripted speed-limit steps as snapshots,
 * published through read-only state flows, while session states move through
 * DriveSessionStateMachine. Every public mutation takes the one mutex, and the Locked helpers
 * assume the caller already holds it, because Mutex is not reentrant and locking it again would
 * suspend forever. Callers start from IDLE, call advanceDemo while ACTIVE until it returns false,
 * then stop. transitionTo sends STARTING and STOPPING requests through the same start and stop
 * paths.
 */
package com.valdario.nextlimit.core.data.testing

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.DriveSessionStateMachine
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.RoadPosition
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import java.time.Instant
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

class FakeDriveSessionRepository(
    private val clock: Clock,
) : DriveSessionRepository {
    private data class DemoStep(
        val currentLimitKph: Int,
        val distanceToNextLimitMeters: Double?,
    )

    private val stateMachine = DriveSessionStateMachine()
    private val mutex = Mutex()
    private val mutableSessionState = MutableStateFlow(DriveSessionState.IDLE)
    private val mutableLatestSnapshot = MutableStateFlow<SpeedLimitSnapshot?>(null)
    private val mutableLastAnnouncement = MutableStateFlow<Announcement?>(null)

    /**
     * Index into DEMO_STEPS, guarded by the mutex, and reset to 0 on both start and stop.
     */
    private var demoStepIndex = 0

    override val sessionState: StateFlow<DriveSessionState> = mutableSessionState.asStateFlow()
    override val latestSnapshot: StateFlow<SpeedLimitSnapshot?> = mutableLatestSnapshot.asStateFlow()
    override val lastAnnouncement: StateFlow<Announcement?> = mutableLastAnnouncement.asStateFlow()

    /**
     * With this fixed clock, every snapshot gets the same observedAt.
     */
    constructor() : this(Clock { DEMO_INSTANT })

    override suspend fun transitionTo(state: DriveSessionState) {
        mutex.withLock {
            when (state) {
                // A STARTING request runs the full start sequence and leaves the state at ACTIVE,
                // not STARTING, and it throws unless the session is IDLE.
                DriveSessionState.STARTING -> startDemoLocked()
                // A STOPPING request likewise runs the full stop sequence and leaves the session
                // at IDLE.
                DriveSessionState.STOPPING -> stopDemoLocked()
                else -> transitionLocked(state)
            }
        }
    }

    override suspend fun updateSnapshot(snapshot: SpeedLimitSnapshot) {
        mutex.withLock {
            mutableLatestSnapshot.value = snapshot
        }
    }

    override suspend fun recordAnnouncement(announcement: Announcement) {
        mutex.withLock {
            mutableLastAnnouncement.value = announcement
        }
    }

    suspend fun startDemo() {
        mutex.withLock {
            startDemoLocked()
        }
    }

    /**
     * Returns true after moving to the next step, and false with the snapshot unchanged once the
     * last step is showing. After a start, three calls return true and the fourth returns false.
     */
    suspend fun advanceDemo(): Boolean {
        return mutex.withLock {
            // check throws IllegalStateException when the session is not ACTIVE.
            check(mutableSessionState.value == DriveSessionState.ACTIVE) {
                "The demo can only advance while ACTIVE"
            }
            val nextIndex = demoStepIndex + 1
            if (nextIndex >= DEMO_STEPS.size) {
                false
            } else {
                demoStepIndex = nextIndex
                mutableLatestSnapshot.value = createSnapshot(DEMO_STEPS[demoStepIndex])
                true
            }
        }
    }

    suspend fun stopDemo() {
        mutex.withLock {
            stopDemoLocked()
        }
    }

    private fun startDemoLocked() {
        check(mutableSessionState.value == DriveSessionState.IDLE) {
            "The demo can only start from IDLE"
        }

        // Each hop (IDLE to STARTING, then STARTING to ACTIVE) goes through the state machine
        // separately. A StateFlow collector may see only ACTIVE because the flow conflates values.
        transitionLocked(DriveSessionState.STARTING)
        demoStepIndex = 0
        mutableLatestSnapshot.value = createSnapshot(DEMO_STEPS[demoStepIndex])
        // Clears any announcement left over from a previous run.
        mutableLastAnnouncement.value = null
        transitionLocked(DriveSessionState.ACTIVE)
    }

    private fun stopDemoLocked() {
        // An already STOPPING session needs only the final hop, while any other non-IDLE state
        // takes both hops. The snapshot and announcement are cleared in every case, including
        // IDLE.
        when (mutableSessionState.value) {
            DriveSessionState.STOPPING -> {
                transitionLocked(DriveSessionState.IDLE)
            }

            DriveSessionState.IDLE -> {
                // Nothing active to unwind.
            }

            else -> {
                transitionLocked(DriveSessionState.STOPPING)
                transitionLocked(DriveSessionState.IDLE)
            }
        }

        demoStepIndex = 0
        mutableLatestSnapshot.value = null
        mutableLastAnnouncement.value = null
    }

    private fun transitionLocked(state: DriveSessionState) {
        // The stored state is whatever stateMachine.transition returns for the current and
        // requested states.
        mutableSessionState.value = stateMachine.transition(
            from = mutableSessionState.value,
            to = state,
        )
    }

    private fun createSnapshot(step: DemoStep): SpeedLimitSnapshot {
        val secondDistanceMeters = step.distanceToNextLimitMeters
        // A null distance means no change lies ahead. The last step therefore gets an empty list,
        // and the other steps get one change to NEXT_LIMIT_KPH, for example 70 at 300.0 metres for
        // step 1.
        val secondLimit = if (secondDistanceMeters == null) {
            emptyList()
        } else {
            listOf(
                SpeedLimitChange(
                    speedLimit = SpeedLimit(NEXT_LIMIT_KPH),
                    distanceMeters = secondDistanceMeters,
                    confidence = ProviderConfidence.FULL,
                    roadPosition = DEMO_ROAD_POSITION,
                ),
            )
        }

        return SpeedLimitSnapshot(
            currentSpeedLimit = SpeedLimit(step.currentLimitKph),
            upcomingChanges = secondLimit,
            roadPosition = DEMO_ROAD_POSITION,
            confidence = ProviderConfidence.FULL,
            providerHealth = ProviderHealth.READY,
            observedAt = clock.now(),
        )
    }

    private companion object {
        val DEMO_INSTANT: Instant = Instant.parse("2026-01-01T00:00:00Z")

        const val NEXT_LIMIT_KPH = 70

        val DEMO_ROAD_POSITION = RoadPosition(
            segmentId = "demo-d915",
            roadName = "D915",
        )

        /**
         * The steps approach a drop from 90 to 70 at 600, 300 and 100 metres. The final step has
         * 70 in force and nothing ahead.
         */
        val DEMO_STEPS = listOf(
            DemoStep(currentLimitKph = 90, distanceToNextLimitMeters = 600.0),
            DemoStep(currentLimitKph = 90, distanceToNextLimitMeters = 300.0),
            DemoStep(currentLimitKph = 90, distanceToNextLimitMeters = 100.0),
            DemoStep(currentLimitKph = 70, distanceToNextLimitMeters = null),
        )
    }
}
