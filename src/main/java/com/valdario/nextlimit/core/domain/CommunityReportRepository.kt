/*
 * Stores community road reports: submit returns the stored report and pending returns a list of
 * reports.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.CommunityRoadReport

interface CommunityReportRepository {
    suspend fun submit(report: CommunityRoadReport): CommunityRoadReport
    suspend fun pending(): List<CommunityRoadReport>
}
