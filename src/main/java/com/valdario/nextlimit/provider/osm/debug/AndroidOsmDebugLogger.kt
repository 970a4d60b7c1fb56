/*
 * Writes each SpeedLimitDiagnostics record to Logcat as one space-separated key=value line, in
 * debug builds only. Candidate and upcoming lists are capped before formatting, and numbers go
 * through the shared two-decimal helper.
 */
package com.valdario.nextlimit.provider.osm.debug

import android.util.Log
import com.valdario.nextlimit.core.model.SpeedLimitDiagnostics
import com.valdario.nextlimit.provider.osm.BuildConfig
import javax.inject.Inject

/** Emits each diagnostics record as one condensed debug log line. */
class AndroidOsmDebugLogger @Inject constructor() : SpeedLimitDebugLogger {
    override fun record(diagnostics: SpeedLimitDiagnostics) {
        // Release builds return before any string is built, so no formatting work happens there.
        if (!BuildConfig.DEBUG) return
        val position = diagnostics.position
        val candidates = diagnostics.candidates
            .joinToString(",", limit = MAXIMUM_LOGGED_CANDIDATES) { "${it.segmentId}:${it.score.asLogValue()}" }
        val upcoming = diagnostics.upcoming
            .joinToString(",", limit = MAXIMUM_LOGGED_CHANGES) {
                "${it.speedLimit.value?.kilometersPerHour}@${it.distanceMeters.asLogValue()}"
            }

        // Missing position, segment or limit fields print as null through the safe calls, and a
        // null reason prints as ok.
        Log.d(
            LOG_TAG,
            "reason=${diagnostics.reason ?: "ok"} " +
                "accuracy=${position?.accuracyMeters?.asLogValue()} " +
                "bearing=${position?.bearingDegrees?.asLogValue()} " +
                "speed=${position?.speedMetersPerSecond?.asLogValue()} " +
                "segment=${diagnostics.matchedSegment?.segmentId} " +
                "match=${diagnostics.matchedSegment?.confidence?.value?.asLogValue()} " +
                "source=${diagnostics.current?.source} " +
                "current=${diagnostics.current?.value?.kilometersPerHour} " +
                "limitConfidence=${diagnostics.current?.confidence?.value?.asLogValue()} " +
                "next=${diagnostics.next?.speedLimit?.value?.kilometersPerHour} " +
                "distance=${diagnostics.next?.distanceMeters?.asLogValue()} " +
                "upcoming=[$upcoming] " +
                "analyzed=${diagnostics.analyzedSegmentCount}/${diagnostics.analyzedDistanceMeters.asLogValue()}m " +
                "horizon=${diagnostics.configuredHorizonDistanceMeters.asLogValue()}m " +
                "branch=${diagnostics.branchConfidence.value.asLogValue()} " +
                "stop=${diagnostics.horizonStopReason} " +
                "cache=${diagnostics.horizonCacheHit} " +
                "candidates=[$candidates]",
        )
    }
}
