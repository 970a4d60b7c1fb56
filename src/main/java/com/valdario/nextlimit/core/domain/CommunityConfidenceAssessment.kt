/*
 * Result of assessing community evidence: a confidence score paired with the report status derived
 * alongside it.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.CommunityReportStatus
import com.valdario.nextlimit.core.model.ProviderConfidence

data class CommunityConfidenceAssessment(
    val confidence: ProviderConfidence,
    val status: CommunityReportStatus,
)
