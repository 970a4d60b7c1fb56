/*
 * Turns community evidence about a road report into a confidence score and a report status. assess
 * adds weighted scores for support volume, agreement, geographic consistency, freshness and known
 * direction, subtracts a penalty for disputes, and clamps the total. The status then follows from
 * the evidence's age, that confidence and the number of positive signals. The class holds no
 * state, so every call is independent.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.CommunityEvidence
import com.valdario.nextlimit.core.model.CommunityReportStatus
import com.valdario.nextlimit.core.model.ProviderConfidence
import java.time.Duration
import java.time.Instant

class CommunityConfidenceService {
    fun assess(
        evidence: CommunityEvidence,
        now: Instant,
    ): CommunityConfidenceAssessment {
        // A last report dated after now gives zero confidence and PENDING instead of being scored
        // with a negative age.
        if (now.isBefore(evidence.lastReportedAt)) {
            return CommunityConfidenceAssessment(
                confidence = ProviderConfidence.NONE,
                status = CommunityReportStatus.PENDING,
            )
        }
        val positiveSignals = evidence.reports + evidence.confirmations
        // Three positive signals give 0.6 support; five or more reach the full 1.0.
        val supportScore = (positiveSignals / SUPPORT_TARGET).coerceIn(0.0, 1.0)
        val totalSignals = positiveSignals + evidence.disputes
        // With no signals at all, consensus is 0 instead of a division by zero; 4 positive signals
        // and 1 dispute give 0.8.
        val consensusScore = if (totalSignals == 0) 0.0 else positiveSignals.toDouble() / totalSignals.toDouble()
        val directionScore = if (evidence.direction == null) UNKNOWN_DIRECTION_SCORE else 1.0
        // toDays truncates, so 6 days and 23 hours still counts as 6.
        val ageDays = Duration.between(evidence.lastReportedAt, now).toDays().coerceAtLeast(0L)
        // Full freshness up to day 7, none from day 90, and linear in between: day 48 gives 1 -
        // 41/83, about 0.51.
        val freshnessScore = when {
            ageDays <= FRESH_DAYS -> 1.0
            ageDays >= EXPIRED_DAYS -> 0.0
            else -> 1.0 - ((ageDays - FRESH_DAYS).toDouble() / (EXPIRED_DAYS - FRESH_DAYS).toDouble())
        }
        // Each dispute costs 0.2 until the 0.35 cap, so two disputes already reach the cap.
        val disputePenalty = (evidence.disputes / DISPUTE_TARGET).coerceIn(0.0, MAXIMUM_DISPUTE_PENALTY)
        // The weights add up to 0.89, so 5 reports, no disputes, full geographic consistency, 2
        // days of age and a known direction give 0.89, which the cap lowers to 0.85.
        val confidence = (
            SUPPORT_WEIGHT * supportScore +
                CONSENSUS_WEIGHT * consensusScore +
                GEOGRAPHY_WEIGHT * evidence.geographicConsistency +
                FRESHNESS_WEIGHT * freshnessScore +
                DIRECTION_WEIGHT * directionScore -
                disputePenalty
            ).coerceIn(0.0, MAXIMUM_COMMUNITY_CONFIDENCE)
        // Expiry is checked first, so evidence 90 or more days old is EXPIRED however strong;
        // CONFIRMED needs confidence of at least 0.75 and at least 5 positive signals.
        val status = when {
            ageDays >= EXPIRED_DAYS -> CommunityReportStatus.EXPIRED
            confidence >= CONFIRMATION_THRESHOLD && positiveSignals >= MINIMUM_CONFIRMING_USERS -> CommunityReportStatus.CONFIRMED
            else -> CommunityReportStatus.PENDING
        }
        return CommunityConfidenceAssessment(ProviderConfidence(confidence), status)
    }

    private companion object {
        const val SUPPORT_WEIGHT = 0.50
        const val CONSENSUS_WEIGHT = 0.10
        const val GEOGRAPHY_WEIGHT = 0.15
        const val FRESHNESS_WEIGHT = 0.10
        const val DIRECTION_WEIGHT = 0.04
        const val UNKNOWN_DIRECTION_SCORE = 0.65
        const val CONFIRMATION_THRESHOLD = 0.75
        const val MINIMUM_CONFIRMING_USERS = 5
        const val FRESH_DAYS = 7L
        const val EXPIRED_DAYS = 90L
        const val SUPPORT_TARGET = 5.0
        const val DISPUTE_TARGET = 5.0
        const val MAXIMUM_DISPUTE_PENALTY = 0.35
        const val MAXIMUM_COMMUNITY_CONFIDENCE = 0.85
    }
}
