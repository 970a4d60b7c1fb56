/*
 * Provides the fixed list of built-in drive scenarios and looks one up by id.
 */
package com.valdario.nextlimit.feature.settings.simulator

object DriveSimulationScenarios {
    val all: List<DriveSimulationScenario> = listOf(
        urban50To30(),
        country80To50(),
        country90To70(),
        motorway130To110To90(),
        multipleChanges(),
        gpsLoss(),
        providerLoss(),
        wrongWayRouteChange(),
        unknownSpeedLimit(),
        rapidMapMatchingOscillation(),
    )

    /**
     * Throws NoSuchElementException if no scenario has the id. If ids repeat, the earliest in all
     * wins.
     */
    fun scenario(id: SimulationScenarioId): DriveSimulationScenario =
        all.first { scenario -> scenario.id == id }
}
