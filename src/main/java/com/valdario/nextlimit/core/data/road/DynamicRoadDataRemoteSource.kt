/*
 * Contract for fetching one region's dynamic road data bundle by id.
 */
package com.valdario.nextlimit.core.data.road

import com.valdario.nextlimit.core.model.DynamicRoadDataBundle

interface DynamicRoadDataRemoteSource {
    suspend fun fetch(regionId: String): DynamicRoadDataBundle
}
