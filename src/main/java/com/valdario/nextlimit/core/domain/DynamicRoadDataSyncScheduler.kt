/*
 * Non-suspending, result-free control of dynamic road data syncing per region.
 */
package com.valdario.nextlimit.core.domain

interface DynamicRoadDataSyncScheduler {
    fun bootstrap()

    fun syncNow(regionId: String)

    fun schedule(regionId: String)

    fun cancel(regionId: String)
}
