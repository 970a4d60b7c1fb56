/*
 * Road data source that can also be written to: replace takes a whole bundle, and load returns the
 * bundle for a region id.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.DynamicRoadDataBundle

interface DynamicRoadDataRepository : DynamicRoadDataSource {
    suspend fun replace(bundle: DynamicRoadDataBundle)

    suspend fun load(regionId: String): DynamicRoadDataBundle
}
