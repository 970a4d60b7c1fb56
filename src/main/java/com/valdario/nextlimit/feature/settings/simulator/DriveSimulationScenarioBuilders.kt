/*
 * Builds the fixed drive scenarios the simulator replays, each made of an id, a display title and
 * frames ordered by elapsed milliseconds. Every frame comes from frame(), and every upcoming limit
 * change comes from change(). Both default to a healthy reading: GOOD location, READY provider and
 * confidence 0.95. The distance to an announced change shrinks from frame to frame. Some scenarios
 * then end on a frame where the target has become the current limit, and others override location,
 * provider or route fields to exercise failure cases.
 */
package com.valdario.nextlimit.feature.settings.simulator

import com.valdario.nextlimit.core.model.LocationQuality
import com.valdario.nextlimit.core.model.ProviderHealth

/**
 * Shared default for provider confidence in frame() and for each change's confidence in change();
 * no builder here overrides the change confidence.
 */
private const val DEFAULT_CONFIDENCE = 0.95

internal fun urban50To30(): DriveSimulationScenario {
    val id = SimulationScenarioId.URBAN_50_TO_30
    val currentLimit = 50
    val targetLimit = 30
    // The distance to the 30 limit drops 180 → 125 → 100 m over 3,000 ms while the anchor stays at
    // 1,200 m. At 5,000 ms the limit has become current and no change remains. The route is left
    // at frame()'s "urban" default.
    val frames = arrayOf(
        frame(
            0, 45.0, currentLimit,
            changes = listOf(change(targetLimit, 180.0, "urban", 1_200.0)),
        ),
        frame(
            2_000, 47.0, currentLimit,
            changes = listOf(change(targetLimit, 125.0, "urban", 1_200.0)),
        ),
        frame(
            3_000, 48.0, currentLimit,
            changes = listOf(change(targetLimit, 100.0, "urban", 1_200.0)),
        ),
        frame(5_000, 30.0, targetLimit),
    )
    return DriveSimulationScenario(id, "Urban 50 → 30", frames.toList())
}
internal fun country80To50(): DriveSimulationScenario {
    val id = SimulationScenarioId.COUNTRY_80_TO_50
    val currentLimit = 80
    val targetLimit = 50
    // The vehicle holds 76–77 kph while the 50 change closes from 320 to 205 m, then drops to 49
    // kph once 50 is current at 7,000 ms.
    val frames = arrayOf(
        frame(
            0, 76.0, currentLimit, "country-80",
            listOf(change(targetLimit, 320.0, "country-80", 2_400.0)),
        ),
        frame(
            3_000, 77.0, currentLimit, "country-80",
            listOf(change(targetLimit, 230.0, "country-80", 2_400.0)),
        ),
        frame(
            4_000, 76.0, currentLimit, "country-80",
            listOf(change(targetLimit, 205.0, "country-80", 2_400.0)),
        ),
        frame(7_000, 49.0, targetLimit, "country-80"),
    )
    return DriveSimulationScenario(id, "Country 80 → 50", frames.toList())
}
internal fun country90To70(): DriveSimulationScenario {
    val id = SimulationScenarioId.COUNTRY_90_TO_70
    val currentLimit = 90
    val targetLimit = 70
    val frames = arrayOf(
        frame(
            0, 86.0, currentLimit, "country-90",
            listOf(change(targetLimit, 270.0, "country-90", 3_500.0)),
        ),
        frame(
            2_000, 87.0, currentLimit, "country-90",
            listOf(change(targetLimit, 215.0, "country-90", 3_500.0)),
        ),
        frame(
            3_000, 86.0, currentLimit, "country-90",
            listOf(change(targetLimit, 185.0, "country-90", 3_500.0)),
        ),
        frame(6_000, 68.0, targetLimit, "country-90"),
    )
    return DriveSimulationScenario(id, "Country 90 → 70", frames.toList())
}
/**
 * Two stages share one route. Up to 5,000 ms the limit is 130 with a 110 change anchored at 6,000
 * m. From 9,000 ms the limit is 110 and a new 90 change is anchored at 6,900 m, with its distance
 * restarting at 520 m and closing to 190 m by 22,000 ms.
 */
internal fun motorway130To110To90(): DriveSimulationScenario = DriveSimulationScenario(
    id = SimulationScenarioId.MOTORWAY_130_TO_110_TO_90,
    title = "Motorway 130 → 110 → 90",
    frames = listOf(
        frame(0, 126.0, 130, "motorway", listOf(change(110, 420.0, "motorway", 6_000.0))),
        motorwayFrame(3_000, 126.0, 130, 110, 310.0, 6_000.0),
        motorwayFrame(5_000, 126.0, 130, 110, 275.0, 6_000.0),
        motorwayFrame(9_000, 108.0, 110, 90, 520.0, 6_900.0),
        motorwayFrame(17_000, 105.0, 110, 90, 270.0, 6_900.0),
        motorwayFrame(18_000, 104.0, 110, 90, 225.0, 6_900.0),
        motorwayFrame(21_000, 104.0, 110, 90, 210.0, 6_900.0),
        motorwayFrame(22_000, 103.0, 110, 90, 190.0, 6_900.0),
        frame(25_000, 88.0, 90, "motorway"),
    ),
)
internal fun multipleChanges(): DriveSimulationScenario {
    val id = SimulationScenarioId.MULTIPLE_CHANGES
    val currentLimit = 100
    val targetLimit = 70
    val secondTargetLimit = 50
    // Both changes sit in one frame, nearest first (310 m to 70, then 800 m to 50). This tests an
    // announcement ordering with more than one change pending.
    val changes = arrayOf(
        change(targetLimit, 310.0, "multiple", 8_000.0),
        change(secondTargetLimit, 800.0, "multiple", 8_500.0),
    )
    val laterChanges = arrayOf(
        change(targetLimit, 295.0, "multiple", 8_000.0),
        change(secondTargetLimit, 780.0, "multiple", 8_500.0),
    )
    val frames = arrayOf(
        frame(0, 108.0, currentLimit, "multiple", changes.toList()),
        frame(1_000, 108.0, currentLimit, "multiple", laterChanges.toList()),
        frame(
            4_000, 68.0, targetLimit, "multiple",
            listOf(change(secondTargetLimit, 520.0, "multiple", 8_500.0)),
        ),
        frame(
            17_000, 70.0, targetLimit, "multiple",
            listOf(change(secondTargetLimit, 230.0, "multiple", 8_500.0)),
        ),
        frame(
            18_000, 70.0, targetLimit, "multiple",
            listOf(change(secondTargetLimit, 150.0, "multiple", 8_500.0)),
        ),
        frame(21_000, 48.0, secondTargetLimit, "multiple"),
    )
    return DriveSimulationScenario(id, "Multiple changes", frames.toList())
}
internal fun gpsLoss(): DriveSimulationScenario {
    val id = SimulationScenarioId.GPS_LOSS
    val currentLimit = 90
    val targetLimit = 70
    // Location is UNAVAILABLE at 2,000 and 4,000 ms. The 4,000 ms frame reports 0.0 kph and
    // repeats the 190 m distance, so nothing moves during the outage. From 6,000 ms quality falls
    // back to GOOD, and the scenario ends with the change still 165 m ahead.
    val frames = arrayOf(
        frame(
            0, 88.0, currentLimit, "gps-loss",
            listOf(change(targetLimit, 300.0, "gps-loss", 10_000.0)),
        ),
        frame(
            2_000, 87.0, currentLimit, "gps-loss",
            listOf(change(targetLimit, 190.0, "gps-loss", 10_000.0)),
            locationQuality = LocationQuality.UNAVAILABLE,
        ),
        frame(
            4_000, 0.0, currentLimit, "gps-loss",
            listOf(change(targetLimit, 190.0, "gps-loss", 10_000.0)),
            locationQuality = LocationQuality.UNAVAILABLE,
        ),
        frame(
            6_000, 86.0, currentLimit, "gps-loss",
            listOf(change(targetLimit, 185.0, "gps-loss", 10_000.0)),
        ),
        frame(
            7_000, 85.0, currentLimit, "gps-loss",
            listOf(change(targetLimit, 165.0, "gps-loss", 10_000.0)),
        ),
    )
    return DriveSimulationScenario(id, "GPS loss", frames.toList())
}
internal fun providerLoss(): DriveSimulationScenario {
    val id = SimulationScenarioId.PROVIDER_LOSS
    val currentLimit = 90
    val targetLimit = 70
    // Provider health goes UNAVAILABLE with null confidence at 2,000 ms, then DEGRADED at 0.45,
    // then back to the READY/0.95 defaults. Each change keeps its own 0.95 confidence throughout.
    val frames = arrayOf(
        frame(
            0, 86.0, currentLimit, "provider-loss",
            listOf(change(targetLimit, 280.0, "provider-loss", 11_000.0)),
        ),
        frame(
            2_000, 86.0, currentLimit, "provider-loss",
            listOf(change(targetLimit, 185.0, "provider-loss", 11_000.0)),
            providerHealth = ProviderHealth.UNAVAILABLE,
            providerConfidence = null,
        ),
        frame(
            4_000, 85.0, currentLimit, "provider-loss",
            listOf(change(targetLimit, 180.0, "provider-loss", 11_000.0)),
            providerHealth = ProviderHealth.DEGRADED,
            providerConfidence = 0.45,
        ),
        frame(
            6_000, 85.0, currentLimit, "provider-loss",
            listOf(change(targetLimit, 175.0, "provider-loss", 11_000.0)),
        ),
        frame(
            7_000, 84.0, currentLimit, "provider-loss",
            listOf(change(targetLimit, 155.0, "provider-loss", 11_000.0)),
        ),
    )
    return DriveSimulationScenario(id, "Provider loss", frames.toList())
}
internal fun wrongWayRouteChange(): DriveSimulationScenario {
    val id = SimulationScenarioId.WRONG_WAY_ROUTE_CHANGE
    val currentLimit = 50
    val targetLimit = 30
    // The first frame uses literal values on "route-a" (90 kph limit, a 70 change 340 m ahead). At
    // 2,000 ms the route id switches to "route-b" with limit 50 and no changes, so the earlier
    // announcement no longer matches the active route. A new 30 change appears on route-b later.
    val frames = arrayOf(
        frame(0, 82.0, 90, "route-a", listOf(change(70, 340.0, "route-a", 12_000.0))),
        frame(2_000, 46.0, currentLimit, "route-b"),
        frame(
            4_000, 46.0, currentLimit, "route-b",
            listOf(change(targetLimit, 160.0, "route-b", 3_000.0)),
        ),
        frame(
            6_000, 44.0, currentLimit, "route-b",
            listOf(change(targetLimit, 95.0, "route-b", 3_000.0)),
        ),
    )
    return DriveSimulationScenario(id, "Wrong-way / route change", frames.toList())
}
internal fun unknownSpeedLimit(): DriveSimulationScenario {
    val id = SimulationScenarioId.UNKNOWN_SPEED_LIMIT
    val currentLimit = 80
    // The unknown case is covered twice: the current limit is null in the first frame, and the
    // upcoming target is null in the second. The last frame settles on a known limit of 80 with no
    // changes.
    val frames = arrayOf(
        frame(0, 72.0, null, "unknown", listOf(change(50, 220.0, "unknown", 4_000.0))),
        frame(2_000, 71.0, currentLimit, "unknown", listOf(change(null, 170.0, "unknown", 4_000.0))),
        frame(4_000, 70.0, currentLimit, "unknown"),
    )
    return DriveSimulationScenario(id, "Unknown speed limit", frames.toList())
}
internal fun rapidMapMatchingOscillation(): DriveSimulationScenario = DriveSimulationScenario(
    id = SimulationScenarioId.RAPID_MAP_MATCHING_OSCILLATION,
    title = "Rapid map-matching oscillation",
    frames = listOf(
        oscillationFrame(0, 210.0, 5_000.0),
        oscillationFrame(200, 195.0, 5_000.0),
        oscillationFrame(400, 212.0, 5_018.0),
        oscillationFrame(600, 193.0, 4_982.0),
        oscillationFrame(800, 208.0, 5_010.0),
    ),
)
/**
 * Fixes the route to "motorway" on both the frame and its single change, so callers only vary
 * time, speed, limits, distance and anchor.
 */
private fun motorwayFrame(
    elapsedMs: Long,
    vehicleSpeedKph: Double,
    currentLimitKph: Int,
    targetLimitKph: Int,
    distanceMeters: Double,
    anchorMeters: Double,
) = frame(
    elapsedMs = elapsedMs,
    vehicleSpeedKph = vehicleSpeedKph,
    currentLimitKph = currentLimitKph,
    routeId = "motorway",
    changes = listOf(change(targetLimitKph, distanceMeters, "motorway", anchorMeters)),
)
/**
 * Holds speed and the current limit at 90 and the target at 70 on the "oscillation" route, leaving
 * only time, distance and anchor to vary.
 */
private fun oscillationFrame(elapsedMs: Long, distanceMeters: Double, anchorMeters: Double) = frame(
    elapsedMs = elapsedMs,
    vehicleSpeedKph = 90.0,
    currentLimitKph = 90,
    routeId = "oscillation",
    changes = listOf(change(70, distanceMeters, "oscillation", anchorMeters)),
)
/**
 * The current limit is nullable to represent an unknown limit. Passing providerConfidence = null
 * explicitly yields null rather than the default, which providerLoss relies on.
 */
private fun frame(
    elapsedMs: Long,
    vehicleSpeedKph: Double,
    currentLimitKph: Int?,
    routeId: String = "urban",
    changes: List<SimulationUpcomingChange> = emptyList(),
    locationQuality: LocationQuality = LocationQuality.GOOD,
    providerHealth: ProviderHealth = ProviderHealth.READY,
    providerConfidence: Double? = DEFAULT_CONFIDENCE,
): SimulationFrame = SimulationFrame(
    elapsedMs = elapsedMs,
    vehicleSpeedKph = vehicleSpeedKph,
    currentLimitKph = currentLimitKph,
    upcomingChanges = changes,
    locationQuality = locationQuality,
    providerHealth = providerHealth,
    providerConfidence = providerConfidence,
    routeId = routeId,
)
/**
 * The route id is given separately from the frame's route id; every builder here passes the same
 * value for both. A null target marks an upcoming limit whose value is unknown.
 */
private fun change(
    targetLimitKph: Int?,
    distanceMeters: Double,
    routeId: String,
    anchorMeters: Double,
    confidence: Double? = DEFAULT_CONFIDENCE,
): SimulationUpcomingChange = SimulationUpcomingChange(
    targetLimitKph = targetLimitKph,
    distanceMeters = distanceMeters,
    confidence = confidence,
    routeId = routeId,
    anchorMeters = anchorMeters,
)
