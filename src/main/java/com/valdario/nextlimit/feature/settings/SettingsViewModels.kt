/*
 * Converts a diagnostics snapshot held in DiagnosticRuntimeState into a DiagnosticsUiState. That
 * state has four service statuses and, when asked for, a long list of formatted debug details. It
 * can also write that UI state out as a hand-built JSON report. Data moves from toUiState through
 * toDebugDetails and toRuntimeDebugDetails, which show each missing value as the dash placeholder
 * and cap long lists, and then into toDiagnosticJson, which escapes detail values with
 * jsonEscaped. All number formatting goes through formatRoot, so the output does not change with
 * the device locale. Two small StateFlow helpers change the voice-test fields of SettingsUiState
 * through atomic update calls.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.DynamicRoadDataSource
import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.SpeedLimitAvailability
import com.valdario.nextlimit.core.model.SpeedLimitDiagnostics

import java.time.Instant
import java.util.Locale

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update

/**
 * Shown for any detail whose source value is null, and for any joined list that turns out empty.
 */
private const val EMPTY_DEBUG_VALUE = "—"

/**
 * Used as the joinToString limit; past the cap, Kotlin appends its default "..." marker, so seven
 * candidates show as five entries followed by ", ...".
 */
private const val MAXIMUM_DISPLAYED_CANDIDATES = 5

private const val MAXIMUM_DISPLAYED_CHANGES = 3

private const val MAXIMUM_DISPLAYED_DYNAMIC_ITEMS = 3

private const val MINIMUM_SIMULATION_SPEED_KPH = 0

private const val MAXIMUM_SIMULATION_SPEED_KPH = 200

/**
 * Code points below this value are the control characters that JSON requires to be escaped inside
 * strings.
 */
private const val JSON_CONTROL_CHARACTER_LIMIT = 0x20

/**
 * update re-runs the copy if another writer changed the flow at the same time, so the status is
 * applied to the latest state.
 */
internal fun MutableStateFlow<SettingsUiState>.setVoiceTestStatus(status: VoiceTestStatus) {
    update { current -> current.copy(voiceTestStatus = status) }
}

/**
 * Only clears the loading flag; any catalog data already in the state is left as it is.
 */
internal fun MutableStateFlow<SettingsUiState>.markVoiceCatalogUnavailable() {
    update { current -> current.copy(isVoiceCatalogLoading = false) }
}

/**
 * The transitional STARTING and STOPPING phases count as running, as do ACTIVE and DEGRADED; every
 * other state yields false.
 */
internal val DriveSessionState.isRunning: Boolean
    get() = when (this) {
        DriveSessionState.STARTING,
        DriveSessionState.ACTIVE,
        DriveSessionState.DEGRADED,
        DriveSessionState.STOPPING -> true
        else -> false
    }

/**
 * The items always come in the fixed order POSITION, MAP_DATA, AUDIO, NETWORK, and AUDIO is always
 * READY; details are built only when includeDetails is true.
 */
internal fun DiagnosticRuntimeState.toUiState(
    includeDetails: Boolean
): DiagnosticsUiState {
    val items = listOf(
        DiagnosticItemUiState(
            DiagnosticKind.POSITION,
            when (diagnostics.position?.quality) {
                // A null position means no fix has arrived yet, so it reports INITIALIZING rather
                // than ERROR.
                null -> DiagnosticStatus.INITIALIZING
                LocationQuality.GOOD -> DiagnosticStatus.READY
                LocationQuality.REDUCED,
                LocationQuality.POOR -> DiagnosticStatus.WARNING
                LocationQuality.UNAVAILABLE -> DiagnosticStatus.ERROR
            }
        ),
        DiagnosticItemUiState(
            DiagnosticKind.MAP_DATA,
            when (diagnostics.availability) {
                // A known position without a matched road segment is only a warning.
                SpeedLimitAvailability.READY ->
                    if (diagnostics.position == null || diagnostics.matchedSegment != null) {
                        // With READY availability, a missing position also gives READY; only a
                        // known position with no matched segment falls to WARNING.
                        DiagnosticStatus.READY
                    } else {
                        DiagnosticStatus.WARNING
                    }
                // A missing or invalid dataset is an error whatever the position or matching
                // state.
                SpeedLimitAvailability.NO_DATASET,
                SpeedLimitAvailability.INVALID_DATASET -> DiagnosticStatus.ERROR
            }
        ),
        DiagnosticItemUiState(
            DiagnosticKind.AUDIO,
            DiagnosticStatus.READY
        ),
        DiagnosticItemUiState(
            DiagnosticKind.NETWORK,
            when {
                // The order of checks matters: a disconnected network is an error even if it is
                // also unvalidated, and only a connected but unvalidated one is a warning.
                !network.connected -> DiagnosticStatus.ERROR
                !network.validated -> DiagnosticStatus.WARNING
                else -> DiagnosticStatus.READY
            }
        )
    )
    val details = if (includeDetails) {
        // Snapshot details come first and runtime details after them; this order carries straight
        // through into the JSON details object.
        diagnostics.toDebugDetails() + toRuntimeDebugDetails()
    } else {
        emptyList()
    }

    return DiagnosticsUiState(items, details)
}

private fun DiagnosticRuntimeState.toRuntimeDebugDetails(): List<DiagnosticDetailUiState> {
    // Counts community-confirmed entries over the full lists, not the capped display; for example,
    // two such restrictions plus one road work gives "3 active on horizon".
    val communityRestrictions = diagnostics.activeTemporaryRestrictions.count {
        it.source == DynamicRoadDataSource.COMMUNITY_CONFIRMED
    } + diagnostics.upcomingRoadWorks.count {
        it.roadWork.source == DynamicRoadDataSource.COMMUNITY_CONFIRMED
    }
    // Region versions leave out regions with no installed version and sort by region id for a
    // stable order. Each part of the dynamic data version prefers the diagnostics value and falls
    // back to the sync state on its own, so if both parts are null the result is the dash.
    return listOf(
        DiagnosticDetailUiState(
            DiagnosticDetailKind.TEMPORARY_RESTRICTIONS,
            diagnostics.activeTemporaryRestrictions.joinToString(limit = MAXIMUM_DISPLAYED_DYNAMIC_ITEMS) { restriction ->
                "${restriction.id}: ${restriction.speedLimit.value} ${restriction.source.name.lowercase()} (${"%.2f".formatRoot(restriction.confidence.value)})"
            }.ifEmpty { EMPTY_DEBUG_VALUE }
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.ROAD_WORKS,
            diagnostics.upcomingRoadWorks.joinToString(limit = MAXIMUM_DISPLAYED_DYNAMIC_ITEMS) { roadWork ->
                "${roadWork.roadWork.id} @ ${"%.0f m".formatRoot(roadWork.distanceMeters)}"
            }.ifEmpty { EMPTY_DEBUG_VALUE }
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.COMMUNITY_DATA,
            "$communityRestrictions active on horizon"
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.DECELERATION_ADVICE,
            diagnostics.decelerationAdvice.toString()
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.DATASET_REGION_VERSION,
            offlineStatuses.values
                .filter { it.installedVersion != null }
                .sortedBy { it.regionId }
                .joinToString { status ->
                    "${status.regionId}=${status.installedVersion}"
                }
                .ifEmpty { EMPTY_DEBUG_VALUE }
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.DYNAMIC_DATA_VERSION,
            listOfNotNull(
                diagnostics.dynamicRegionId ?: dynamicSync.regionId,
                diagnostics.dynamicDataVersion ?: dynamicSync.version
            ).joinToString(separator = " / ").ifEmpty { EMPTY_DEBUG_VALUE }
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.NETWORK_STATUS,
            "${network.transport.name.lowercase()}, validated=${network.validated}, metered=${network.metered}"
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.LAST_SYNC,
            dynamicSync.lastSyncAt?.toString() ?: EMPTY_DEBUG_VALUE
        ),
        DiagnosticDetailUiState(
            DiagnosticDetailKind.GPS_REPLAY,
            "${replay.status.name.lowercase()}, ${replay.fileName ?: EMPTY_DEBUG_VALUE}, ${replay.currentEventIndex}/${replay.eventCount} ×${replay.playbackSpeed.multiplier}"
        )
    )
}

/**
 * Every entry derived from position, matchedSegment, current or next becomes the dash when that
 * part is null, so the list always has the same kinds in the same order.
 */
private fun SpeedLimitDiagnostics.toDebugDetails(): List<DiagnosticDetailUiState> = listOf(
    DiagnosticDetailUiState(
        DiagnosticDetailKind.GPS_POSITION,
        position?.let { "%.6f, %.6f".formatRoot(it.latitude, it.longitude) }
            ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.GPS_BEARING,
        position?.bearingDegrees?.let { "%.1f°".formatRoot(it) } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.GPS_SPEED,
        position?.speedMetersPerSecond?.let { "%.1f m/s".formatRoot(it) } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.GPS_ACCURACY,
        position?.let { "%.1f m".formatRoot(it.accuracyMeters) } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.MATCHED_SEGMENT,
        matchedSegment?.segmentId ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.ROAD_NAME,
        matchedSegment?.roadName ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.OSM_WAY_ID,
        matchedSegment?.osmWayId?.toString() ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.TRAVEL_DIRECTION,
        matchedSegment?.direction?.name?.lowercase() ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.MATCHING_CONFIDENCE,
        matchedSegment?.confidence?.value?.let { "%.2f".formatRoot(it) } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.SPEED_LIMIT_SOURCE,
        current?.source?.name?.lowercase() ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.CURRENT_SPEED_LIMIT,
        current?.value?.kilometersPerHour?.let { "$it km/h" } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.CURRENT_SPEED_LIMIT_CONFIDENCE,
        current?.confidence?.value?.let { "%.2f".formatRoot(it) } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.NEXT_SPEED_LIMIT,
        next?.speedLimit?.value?.kilometersPerHour?.let { "$it km/h" } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.NEXT_DISTANCE,
        next?.distanceMeters?.let { "%.0f m".formatRoot(it) } ?: EMPTY_DEBUG_VALUE
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.UPCOMING_SPEED_LIMITS,
        upcoming.joinToString(limit = MAXIMUM_DISPLAYED_CHANGES) {
            // A change with an unknown limit is still listed, so its distance stays visible, e.g.
            // "-- @ 350 m".
            val value = it.speedLimit.value?.kilometersPerHour ?: "--"
            "$value @ ${"%.0f m".formatRoot(it.distanceMeters)}"
        }.ifEmpty { EMPTY_DEBUG_VALUE }
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.CANDIDATE_SEGMENTS,
        candidates.joinToString(limit = MAXIMUM_DISPLAYED_CANDIDATES) { candidate ->
            "${candidate.segmentId} (${"%.2f".formatRoot(candidate.score)})"
        }.ifEmpty { EMPTY_DEBUG_VALUE }
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.ANALYZED_SEGMENTS,
        "$analyzedSegmentCount (${analyzedSegmentIds.joinToString(limit = 5)})"
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.HORIZON_DISTANCE,
        "%.0f / %.0f m".formatRoot(analyzedDistanceMeters, configuredHorizonDistanceMeters)
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.BRANCH_CONFIDENCE,
        "%.2f".formatRoot(branchConfidence.value)
    ),
    DiagnosticDetailUiState(
        DiagnosticDetailKind.HORIZON_STATE,
        "${horizonStopReason ?: EMPTY_DEBUG_VALUE}, cache=$horizonCacheHit"
    )
)

/**
 * The JSON is written by hand. Enum-derived keys and statuses are lowercased names and are not
 * escaped; only the timestamp and the detail values go through jsonEscaped.
 */
internal fun DiagnosticsUiState.toDiagnosticJson(generatedAt: Instant): String = buildString {
    append("{\n")
    append("  \"product\": \"NextLimit\",\n")
    append("  \"generatedAt\": \"").append(generatedAt.toString().jsonEscaped()).append("\",\n")
    append("  \"services\": {")
    // A comma goes before every entry except the first, so the object never ends in a trailing
    // comma.
    items.forEachIndexed { index, item ->
        if (index > 0) append(',')
        append("\n    \"")
            .append(item.kind.name.lowercase())
            .append("\": \"")
            .append(item.status.name.lowercase())
            .append('"')
    }
    // The closing newline is added only after at least one entry; an empty list gives "{  }",
    // which is still valid JSON.
    if (items.isNotEmpty()) append('\n')
    append("  },\n")
    append("  \"details\": {")
    details.forEachIndexed { index, detail ->
        if (index > 0) append(',')
        append("\n    \"")
            .append(detail.kind.name.lowercase())
            .append("\": \"")
            .append(detail.value.jsonEscaped())
            .append('"')
    }
    // Same rule as for services: an empty details list leaves the braces on one line.
    if (details.isNotEmpty()) append('\n')
    append("  }\n")
    append("}\n")
}

// Other control characters are written as \uXXXX escapes.
private fun String.jsonEscaped(): String = buildString(length) {
    // The capacity hint is the input length; escapes can make the output longer, and the builder
    // then grows.
    this@jsonEscaped.forEach { character ->
        when (character) {
            '\t' -> append("\\t")
            '\n' -> append("\\n")
            '\r' -> append("\\r")
            '"' -> append("\\\"")
            '\\' -> append("\\\\")
            else -> {
                if (character.code < JSON_CONTROL_CHARACTER_LIMIT) {
                    append("\\u%04x".formatRoot(character.code))
                } else {
                    append(character)
                }
            }
        }
    }
}

/**
 * Locale.ROOT fixes the decimal separator to a dot, so "%.2f" on 0.5 gives "0.50" even where the
 * device locale would use a comma, which keeps the JSON and the debug text the same on every
 * device.
 */
private fun String.formatRoot(vararg arguments: Any?): String =
    java.lang.String.format(Locale.ROOT, this, *arguments)
