/*
 * Builds a comparable key for one upcoming speed-limit change so that repeated sightings of it can
 * be recognised. from() takes the target limit from the change and a primary route key from the
 * change position, or else from the snapshot. It collects normalized aliases and rounds the
 * distance along the segment into an optional anchor. matches() and isSameObservationAs() then
 * compare limits, aliases and anchors within a tolerance.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.RoadPosition
import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange
import com.valdario.nextlimit.core.model.SpeedLimitSnapshot
import kotlin.math.abs
import kotlin.math.roundToLong

data class AnnouncementIdentity private constructor(
    val targetSpeedLimit: SpeedLimit,
    val routeKey: String,
    val changeAnchorMeters: Long?,
    private val routeAliases: Set<String>,
) {
    /**
     * The smallest road alias in string order is used, so the id does not depend on set order. The
     * key's length sits before the key, so ids stay distinct even when a key holds colons. For
     * example, 50 km/h with key road:main st and anchor 120 gives
     * speed-limit-change:50:12:road:main st:120.
     */
    val stableId: String = run {
        // Prefer the road-name alias so the id survives segment id changes along the same road.
        val stableRoadAlias = routeAliases
            .filter { it.startsWith(ROAD_KEY_PREFIX) }
            .minOrNull()
        val stableRouteKey = stableRoadAlias ?: routeKey
        "speed-limit-change:${targetSpeedLimit.kilometersPerHour}:${stableRouteKey.length}:$stableRouteKey:${changeAnchorMeters ?: "unanchored"}"
    }

    val hasPhysicalAnchor: Boolean
        get() = changeAnchorMeters != null

    fun matches(
        other: AnnouncementIdentity,
        toleranceMeters: Long = DEFAULT_ANCHOR_TOLERANCE_METERS,
    ): Boolean {
        require(toleranceMeters >= 0L) { "toleranceMeters must not be negative" }
        if (targetSpeedLimit != other.targetSpeedLimit) return false
        // Any single shared segment or road alias is enough to treat the routes as the same.
        if (routeAliases.intersect(other.routeAliases).isEmpty()) return false

        val currentAnchor = changeAnchorMeters
        val previousAnchor = other.changeAnchorMeters
        // A missing anchor on either side never blocks a match. With both present at the default
        // 50 m, 100 and 140 match but 100 and 151 do not.
        return currentAnchor == null ||
            previousAnchor == null ||
            abs((currentAnchor - previousAnchor).toDouble()) <= toleranceMeters.toDouble()
    }

    fun isSameObservationAs(
        other: AnnouncementIdentity,
        toleranceMeters: Long = DEFAULT_ANCHOR_TOLERANCE_METERS,
    ): Boolean {
        require(toleranceMeters >= 0L) { "toleranceMeters must not be negative" }
        if (targetSpeedLimit != other.targetSpeedLimit) return false

        val currentAnchor = changeAnchorMeters
        val previousAnchor = other.changeAnchorMeters
        val anchorsMatch = currentAnchor != null &&
            previousAnchor != null &&
            abs((currentAnchor - previousAnchor).toDouble()) <= toleranceMeters.toDouble()
        // On the same primary key, a missing anchor still counts as the same observation. Across
        // different keys, both anchors must exist and agree, and the aliases must overlap.
        return if (routeKey == other.routeKey) {
            currentAnchor == null ||
                previousAnchor == null ||
                anchorsMatch
        } else {
            anchorsMatch && routeAliases.intersect(other.routeAliases).isNotEmpty()
        }
    }

    /**
     * True when the position's segment or road key equals any stored alias.
     */
    fun matchesRoute(position: RoadPosition): Boolean =
        routeAliases.intersect(routeKeys(position)).isNotEmpty()

    companion object {
        fun from(
            snapshot: SpeedLimitSnapshot,
            change: SpeedLimitChange,
        ): AnnouncementIdentity? {
            // Returns null when the target limit is unknown or no route key can be built.
            val targetSpeedLimit = change.speedLimit ?: return null
            val routeKey = change.roadPosition.routeKey() ?: snapshot.roadPosition.routeKey() ?: return null
            val changeAliasRouteKeys = routeKeys(change.roadPosition)
            // Aliases come only from the change position when it yields any, otherwise from the
            // snapshot.
            val aliasRouteKeys = if (changeAliasRouteKeys.isNotEmpty()) {
                changeAliasRouteKeys
            } else {
                routeKeys(snapshot.roadPosition)
            }
            if (aliasRouteKeys.isEmpty()) return null
            return AnnouncementIdentity(
                targetSpeedLimit = targetSpeedLimit,
                routeKey = routeKey,
                changeAnchorMeters = change.roadPosition?.distanceAlongSegmentMeters?.roundToLong(),
                routeAliases = aliasRouteKeys,
            )
        }

        fun currentRouteKey(snapshot: SpeedLimitSnapshot): String? =
            snapshot.roadPosition.routeKey()
    }
}
