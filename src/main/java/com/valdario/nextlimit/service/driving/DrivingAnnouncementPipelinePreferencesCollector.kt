package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.model.UserPreferences

import kotlinx.coroutines.flow.FlowCollector

/**
 * Builds a collector that hands each emitted preferences value to updatePreferences, in emission
 * order.
 */
private fun DrivingAnnouncementPipeline.preferencesCollector(): FlowCollector<UserPreferences> = FlowCollector { preferences ->
    updatePreferences(preferences)
}
