/*
 * Lists the health states a provider can report.
 */
package com.valdario.nextlimit.core.model

enum class ProviderHealth {
    INITIALIZING,
    READY,
    DEGRADED,
    UNAVAILABLE
}
