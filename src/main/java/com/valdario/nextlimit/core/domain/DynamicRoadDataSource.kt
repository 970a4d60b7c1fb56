/*
 * Streams the current dynamic road data bundle, which as a StateFlow always has a value.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DynamicRoadDataBundle

import kotlinx.coroutines.flow.StateFlow

interface DynamicRoadDataSource {
    val current: StateFlow<DynamicRoadDataBundle>
}
