/*
 * Names the ten simulator scenarios, from simple limit drops to GPS loss, provider loss and
 * oscillating map matching.
 */
package com.valdario.nextlimit.feature.settings.simulator

enum class SimulationScenarioId {
    URBAN_50_TO_30,
    COUNTRY_80_TO_50,
    COUNTRY_90_TO_70,
    MOTORWAY_130_TO_110_TO_90,
    MULTIPLE_CHANGES,
    GPS_LOSS,
    PROVIDER_LOSS,
    WRONG_WAY_ROUTE_CHANGE,
    UNKNOWN_SPEED_LIMIT,
    RAPID_MAP_MATCHING_OSCILLATION,
}
