/*
 * Result of ReliabilityPolicy.assess: Reliable, or Unreliable carrying the reason.
 */
package com.valdario.nextlimit.core.domain

sealed interface ReliabilityAssessment {
    data object Reliable : ReliabilityAssessment
    data class Unreliable(val reason: ReliabilityFailureReason) : ReliabilityAssessment
}
