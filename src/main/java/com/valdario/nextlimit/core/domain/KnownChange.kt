/*
 * Internal holder grouping a decision input, one speed limit change, and its current and target
 * limits.
 */
package com.valdario.nextlimit.core.domain

import com.valdario.nextlimit.core.model.SpeedLimit
import com.valdario.nextlimit.core.model.SpeedLimitChange

internal data class KnownChange(
    val input: DecisionInput,
    val change: SpeedLimitChange,
    val currentLimit: SpeedLimit,
    val targetLimit: SpeedLimit,
)
