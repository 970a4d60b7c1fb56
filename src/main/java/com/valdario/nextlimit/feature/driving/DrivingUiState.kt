/*
 * Builds the flat driving-screen model from a session snapshot and an optional assist state. When
 * assistState is null, the limits, distance and road name come from DrivingSessionUiState. When it
 * is present, the current and upcoming limits, road works and safety zones first pass through
 * DrivingAssistPresentationPolicy. Location quality, provider health, mute, announcement and error
 * fields always come from the snapshot, and preferences are copied in as they are.
 * upcomingEmphasis and drivingStatusPresentation then read the finished values to pick a distance
 * emphasis and a status category.
 */
package com.valdario.nextlimit.feature.driving

import com.valdario.nextlimit.core.domain.DrivingAssistPresentationPolicy
import com.valdario.nextlimit.core.model.Announcement
import com.valdario.nextlimit.core.model.DecelerationAdvice
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.DrivingAssistState
import com.valdario.nextlimit.core.model.DrivingSessionUiState
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth
import com.valdario.nextlimit.core.model.SpeedLimitSource
import com.valdario.nextlimit.core.model.UserPreferences
import java.time.Instant
import kotlin.math.roundToInt

/**
 * A source in this set keeps directionalSourceSelected false, and that includes OSM_DIRECTIONAL.
 */
private val EXPLICIT_OSM_SOURCES =
    setOf(
        SpeedLimitSource.OSM_EXPLICIT,
        SpeedLimitSource.OSM_DIRECTIONAL,
    )
/**
 * Distances strictly below this get HIGH emphasis.
 */
private const val HIGH_UPCOMING_EMPHASIS_BELOW_METERS = 500
/**
 * This bound is inclusive, so 500 to 1000 m is NORMAL and anything beyond is LOW.
 */
private const val NORMAL_UPCOMING_EMPHASIS_MAXIMUM_METERS = 1_000
/**
 * Caps the following changes, counted after the next change is removed.
 */
private const val MAXIMUM_FOLLOWING_CHANGES = 2
/**
 * Inclusive ceiling, so exactly 5.0 km/h still allows secondary interactions.
 */
private const val MAXIMUM_SPEED_FOR_SECONDARY_ACTIONS_KPH = 5.0

/**
 * The limit fields choose their branch by whether assistState is null, not by whether the assist
 * value is null, so a present assist state with no value shows nothing instead of the snapshot
 * value. The last-known flag, road name, update time and speed use Elvis and fall back field by
 * field. The vehicleSpeedKph argument is used only when the assist state carries no speed.
 */
fun drivingUiState(
    source: DrivingSessionUiState,
    assistState: DrivingAssistState? = null,
    vehicleSpeedKph: Double? = null,
    preferences: UserPreferences = UserPreferences(),
    presentationPolicy: DrivingAssistPresentationPolicy = DrivingAssistPresentationPolicy(),
    communityReportStatus: CommunityReportUiStatus = CommunityReportUiStatus.IDLE,
): DrivingUiState {
    // The policy may return null even when assistState exists; currentLimitKph is then null and
    // currentSource becomes UNKNOWN.
    val presentedCurrentLimit = assistState?.let(presentationPolicy::current)
    // The canonical next change is later removed from this list, then at most two entries are
    // kept, and only then are entries without a limit value dropped. Example: [A(next), B(no
    // value), C, D] becomes [B, C, D], then [B, C], then [C].
    val presentedUpcomingChanges = assistState?.let(presentationPolicy::upcoming).orEmpty()
    // Looked up by segmentId in the policy output, so a next change that the policy left out
    // yields no next limit, distance or ETA. With duplicate ids the first match wins.
    val canonicalNextChange =
        assistState
            ?.nextChange
            ?.let { nextChange ->
                presentedUpcomingChanges.firstOrNull { candidate -> candidate.segmentId == nextChange.segmentId }
            }
    // Read only on the legacy path, where assistState is null.
    val legacyNextLimit = source.nextLimit
    val currentSource = presentedCurrentLimit?.source ?: SpeedLimitSource.UNKNOWN
    return DrivingUiState(
        sessionState = source.sessionState,
        currentLimitKph =
            if (assistState == null) {
                source.currentLimit?.kilometersPerHour
            } else {
                // A null value here shows as no limit; it does not fall back to
                // source.currentLimit.
                presentedCurrentLimit?.value?.kilometersPerHour
            },
        nextLimitKph =
            if (assistState == null) {
                legacyNextLimit?.kilometersPerHour
            } else {
                // If this change has no limit value, nextLimitKph is null while its distance and
                // ETA are still shown.
                canonicalNextChange?.speedLimit?.value?.kilometersPerHour
            },
        nextLimitDistanceMeters =
            if (assistState == null) {
                // roundToInt rounds ties upward, so 249.5 m becomes 250, and it throws on NaN,
                // which fails the whole build.
                source.distanceToNextLimit?.roundToInt()
            } else {
                canonicalNextChange?.distanceMeters?.roundToInt()
            },
        nextLimitEstimatedSeconds = canonicalNextChange?.estimatedSeconds,
        upcomingSpeedLimits =
            presentedUpcomingChanges
                .filterNot { change -> change.segmentId == canonicalNextChange?.segmentId }
                .take(MAXIMUM_FOLLOWING_CHANGES)
                .mapNotNull { change ->
                    change.speedLimit.value?.let { value ->
                        UpcomingLimitUiState(
                            limitKph = value.kilometersPerHour,
                            distanceMeters = change.distanceMeters.roundToInt(),
                            estimatedSeconds = change.estimatedSeconds,
                            segmentId = change.segmentId,
                        )
                    }
                },
        currentSource = currentSource,
        // Any known source other than explicit OSM tagging.
        directionalSourceSelected =
            currentSource !in EXPLICIT_OSM_SOURCES && currentSource != SpeedLimitSource.UNKNOWN,
        currentLimitIsLastKnown = assistState?.currentSpeedLimitIsLastKnown ?: source.currentLimitIsLastKnown,
        decelerationAdvice = assistState?.decelerationAdvice ?: DecelerationAdvice.Unknown,
        upcomingRoadWork =
            assistState
                ?.let(presentationPolicy::roadWorks)
                ?.minByOrNull { entry -> entry.distanceMeters }
                ?.let { entry ->
                    UpcomingRoadWorkUiState(
                        distanceMeters = entry.distanceMeters.roundToInt(),
                        temporarySpeedLimitKph = entry.roadWork.temporarySpeedLimit?.kilometersPerHour,
                        description = entry.roadWork.description,
                    )
                },
        upcomingSafetyZoneDistanceMeters =
            assistState
                ?.let(presentationPolicy::safetyZones)
                ?.minByOrNull { zone -> zone.distanceMeters }
                ?.distanceMeters
                ?.roundToInt(),
        communityReportStatus = communityReportStatus,
        roadName = assistState?.roadName ?: source.roadName,
        locationQuality = source.locationQuality,
        providerHealth = source.providerHealth,
        isMuted = source.isMuted,
        lastAnnouncement = source.lastAnnouncement,
        lastUpdateTime = assistState?.updatedAt ?: source.lastUpdateTime,
        vehicleSpeedKph = assistState?.vehicleSpeedKph ?: vehicleSpeedKph,
        extraDimEnabled = preferences.extraDimEnabled,
        keepDrivingScreenOn = preferences.keepDrivingScreenOn,
        showCurrentRoad = preferences.showCurrentRoad,
        hapticOnCriticalError = preferences.hapticOnCriticalError,
        lastError = source.lastError,
        lastErrorSequence = source.lastErrorSequence,
    )
}

/**
 * Immutable screen model whose defaults describe an idle session with nothing ahead. Road work and
 * safety zone fields hold only the nearest entry from the policy lists, with distances rounded to
 * whole meters.
 */
data class DrivingUiState(
    val sessionState: DriveSessionState = DriveSessionState.IDLE,
    val currentLimitKph: Int? = null,
    val nextLimitKph: Int? = null,
    val nextLimitDistanceMeters: Int? = null,
    val nextLimitEstimatedSeconds: Long? = null,
    val upcomingSpeedLimits: List<UpcomingLimitUiState> = emptyList(),
    val currentSource: SpeedLimitSource = SpeedLimitSource.UNKNOWN,
    val directionalSourceSelected: Boolean = false,
    val currentLimitIsLastKnown: Boolean = false,
    val decelerationAdvice: DecelerationAdvice = DecelerationAdvice.Unknown,
    val upcomingRoadWork: UpcomingRoadWorkUiState? = null,
    val upcomingSafetyZoneDistanceMeters: Int? = null,
    val communityReportStatus: CommunityReportUiStatus = CommunityReportUiStatus.IDLE,
    val roadName: String? = null,
    val locationQuality: LocationQuality = LocationQuality.GOOD,
    val providerHealth: ProviderHealth = ProviderHealth.READY,
    val isMuted: Boolean = false,
    val lastAnnouncement: Announcement? = null,
    val lastUpdateTime: Instant? = null,
    val vehicleSpeedKph: Double? = null,
    val extraDimEnabled: Boolean = false,
    val keepDrivingScreenOn: Boolean = true,
    val showCurrentRoad: Boolean = false,
    val hapticOnCriticalError: Boolean = true,
    val lastError: DomainError? = null,
    val lastErrorSequence: Long = 0L,
) {
    /**
     * Only true when a known speed is at most 5 km/h; unknown speed counts as moving.
     */
    val allowsSecondaryInteractions: Boolean
        get() = vehicleSpeedKph != null && vehicleSpeedKph <= MAXIMUM_SPEED_FOR_SECONDARY_ACTIONS_KPH
}

/**
 * One limit change after the next one, kept in policy order and built only when its limit value is
 * known.
 */
data class UpcomingLimitUiState(
    val limitKph: Int,
    val distanceMeters: Int,
    val estimatedSeconds: Long?,
    val segmentId: String,
)

/**
 * The nearest road work ahead; the limit and description stay null when the road work lacks them.
 */
data class UpcomingRoadWorkUiState(
    val distanceMeters: Int,
    val temporarySpeedLimitKph: Int?,
    val description: String?,
)

/**
 * Example: 499 gives HIGH, 500 and 1000 give NORMAL, and 1001 gives LOW.
 */
fun upcomingEmphasis(distanceMeters: Int?): UpcomingEmphasis {
    return when {
        // Null and negative distances are checked first, so a change already passed never reads as
        // HIGH.
        distanceMeters == null || distanceMeters < 0 -> UpcomingEmphasis.LOW
        distanceMeters < HIGH_UPCOMING_EMPHASIS_BELOW_METERS -> UpcomingEmphasis.HIGH
        distanceMeters <= NORMAL_UPCOMING_EMPHASIS_MAXIMUM_METERS -> UpcomingEmphasis.NORMAL
        else -> UpcomingEmphasis.LOW
    }
}

/**
 * For running sessions, provider health outranks location quality, which outranks the session
 * state. Example: an ACTIVE session with a DEGRADED provider and a weak fix shows MAP_UNAVAILABLE,
 * not GPS_WEAK.
 */
fun drivingStatusPresentation(uiState: DrivingUiState): DrivingStatusPresentation {
    // This when has no else branch, so adding a DriveSessionState value will not compile until it
    // is mapped here.
    return when (uiState.sessionState) {
        DriveSessionState.IDLE -> DrivingStatusPresentation.INACTIVE
        DriveSessionState.STOPPING -> DrivingStatusPresentation.STOPPING
        DriveSessionState.ERROR -> DrivingStatusPresentation.ERROR
        DriveSessionState.STARTING,
        DriveSessionState.ACTIVE,
        DriveSessionState.DEGRADED,
            -> {
            // An initializing provider reads as searching even when the session is ACTIVE or
            // DEGRADED.
            if (uiState.providerHealth == ProviderHealth.INITIALIZING) {
                DrivingStatusPresentation.SEARCHING_ROUTE
            } else if (
                uiState.providerHealth == ProviderHealth.DEGRADED ||
                uiState.providerHealth == ProviderHealth.UNAVAILABLE
            ) {
                DrivingStatusPresentation.MAP_UNAVAILABLE
            } else if (uiState.locationQuality != LocationQuality.GOOD) {
                // Any quality other than GOOD counts as weak GPS.
                DrivingStatusPresentation.GPS_WEAK
            } else if (uiState.sessionState == DriveSessionState.ACTIVE) {
                DrivingStatusPresentation.ACTIVE
            } else if (uiState.sessionState == DriveSessionState.STARTING) {
                // A starting session still shows searching once the provider is ready and the fix
                // is good.
                DrivingStatusPresentation.SEARCHING_ROUTE
            } else {
                // Only a DEGRADED session with a ready provider and good location reaches this
                // branch.
                DrivingStatusPresentation.DEGRADED
            }
        }
    }
}
