/*
 * Submits a community report of a given type, with an optional reported limit, and gives back the
 * created report or a failure wrapped in Result.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.CommunityReportType
import com.valdario.nextlimit.core.model.CommunityRoadReport
import com.valdario.nextlimit.core.model.SpeedLimit

interface CommunityReportingService {
    suspend fun submit(
        type: CommunityReportType,
        reportedSpeedLimit: SpeedLimit? = null,
    ): Result<CommunityRoadReport>
}
