/*
 * Merges the repository's session state, latest snapshot and last announcement with location
 * quality, provider health, mute timing and the latest terminal event into one StateFlow of
 * DrivingSessionUiState. Location and provider signals are first paired into Availability, and
 * mute state plus terminal event into RuntimeUi, so the final combine takes five inputs. The
 * runtime store's mute deadline becomes a timed boolean through muteState, which restarts whenever
 * the deadline changes. The result is shared eagerly in the injected scope, seeded from the
 * sources' current values.
 */
package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.Clock
import com.valdario.nextlimit.core.domain.DriveSessionRepository
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.domain.LocationSource
import com.valdario.nextlimit.core.domain.SpeedLimitProvider
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.DrivingSessionUiState
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot

import java.time.Duration
import java.time.Instant

import javax.inject.Inject
import javax.inject.Singleton

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.Flow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.flow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.transformLatest

@Singleton
class DrivingSessionUiStateAggregator @Inject constructor(
    inputs: DrivingSessionUiInputs,
    private val clock: Clock,
    scope: CoroutineScope,
) : DrivingSessionUiStateSource {
    private val repository = inputs.repository
    private val locationSource = inputs.locationSource
    private val speedLimitProvider = inputs.speedLimitProvider
    private val runtimeStore = inputs.runtimeStore
    private val terminalStore = inputs.terminalStore
    /**
     * Emits nothing until both the quality and health flows have emitted, then re-emits on any
     * change to either.
     */
    private val availability = combine(
        locationSource.quality,
        speedLimitProvider.health,
    ) { locationQuality, providerHealth ->
        Availability(locationQuality = locationQuality, providerHealth = providerHealth)
    }

    /**
     * distinctUntilChanged stops the timer restarting when unrelated runtime fields change;
     * transformLatest cancels a pending delay when a new deadline arrives, so a mute extended from
     * now+30s to now+60s stays true until 60s instead of flipping to false at 30s.
     */
    private val isMuted =
        runtimeStore.state
            .map { it.mutedUntil }
            .distinctUntilChanged()
            .transformLatest { mutedUntil ->
                emitAll(muteState(mutedUntil))
            }

    private val runtimeUi =
        combine(
            isMuted,
            terminalStore.event,
        ) { isMuted, terminalEvent ->
            RuntimeUi(isMuted = isMuted, terminalEvent = terminalEvent)
        }

    /**
     * Eagerly starts collecting as soon as this singleton is built, so uiState is kept current
     * even with no subscribers.
     */
    override val uiState: StateFlow<DrivingSessionUiState> =
        combine(
            repository.sessionState,
            repository.latestSnapshot,
            repository.lastAnnouncement,
            availability,
            runtimeUi,
            ::toUiState,
        ).stateIn(
            scope = scope,
            started = SharingStarted.Eagerly,
            initialValue = initialState(),
        )

    /**
     * Reads each source's current value so uiState has a consistent starting point; isMuted is
     * fixed false here, and a deadline still in the future shows as true once the combine first
     * emits.
     */
    private fun initialState(): DrivingSessionUiState =
        toUiState(
            sessionState = repository.sessionState.value,
            latestSnapshot = repository.latestSnapshot.value,
            lastAnnouncement = repository.lastAnnouncement.value,
            availability = Availability(
                locationQuality = locationSource.quality.value,
                providerHealth = speedLimitProvider.health.value,
            ),
            runtimeUi = RuntimeUi(
                isMuted = false,
                terminalEvent = terminalStore.event.value,
            ),
        )

    // Emits true while the mute deadline lies in the future, then false once it has passed.
    private fun muteState(mutedUntil: Instant?): Flow<Boolean> =
        flow {
            // A null deadline gives a null remaining time, which falls through to a plain false.
            val remaining = mutedUntil?.let { Duration.between(clock.now(), it) }
            // A zero or negative remaining time means the deadline has already passed, so only
            // false is emitted.
            if (remaining != null && !remaining.isNegative && !remaining.isZero) {
                emit(true)
                // toMillis truncates, so 0.4 ms remaining becomes 0 and is raised to 1; with 1500
                // ms remaining it emits true, waits 1500 ms, then emits false.
                delay(remaining.toMillis().coerceAtLeast(1L))
            }
            emit(false)
        }

    /**
     * With no snapshot all limit, road and time fields are null and currentLimitIsLastKnown is
     * false; with no terminal event lastError is null and lastErrorSequence is 0.
     */
    private fun toUiState(
        sessionState: DriveSessionState,
        latestSnapshot: SpeedLimitSnapshot?,
        lastAnnouncement: Announcement?,
        availability: Availability,
        runtimeUi: RuntimeUi,
    ): DrivingSessionUiState =
        DrivingSessionUiState(
            sessionState = sessionState,
            currentLimit = latestSnapshot?.currentSpeedLimit,
            currentLimitIsLastKnown = latestSnapshot?.currentSpeedLimitIsLastKnown == true,
            nextLimit = latestSnapshot?.nextChange?.speedLimit,
            distanceToNextLimit = latestSnapshot?.nextChange?.distanceMeters,
            roadName = latestSnapshot?.roadPosition?.roadName,
            locationQuality = availability.locationQuality,
            providerHealth = availability.providerHealth,
            isMuted = runtimeUi.isMuted,
            lastAnnouncement = lastAnnouncement,
            lastUpdateTime = latestSnapshot?.observedAt,
            lastError = runtimeUi.terminalEvent?.error,
            lastErrorSequence = runtimeUi.terminalEvent?.sequence ?: 0L,
        )

    private data class Availability(
        val locationQuality: LocationQuality,
        val providerHealth: ProviderHealth,
    )

    private data class RuntimeUi(
        val isMuted: Boolean,
        val terminalEvent: DrivingSessionTerminalEvent?,
    )
}
