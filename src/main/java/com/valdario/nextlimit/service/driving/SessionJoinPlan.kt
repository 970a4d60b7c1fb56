/*
 * Pairs a root job with peer jobs and a caller-membership flag.
 */
package com.valdario.nextlimit.service.driving

import kotlinx.coroutines.Job

internal data class SessionJoinPlan(
    val root: Job,
    val peerJobs: List<Job>,
    val callerBelongsToSession: Boolean,
)
