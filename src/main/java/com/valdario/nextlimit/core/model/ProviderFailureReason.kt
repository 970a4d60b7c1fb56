/*
 * Names the reasons a provider can fail to supply data.
 */
package com.valdario.nextlimit.core.model

enum class ProviderFailureReason {
    MISSING_CREDENTIALS,
    NETWORK_UNAVAILABLE,
    NOT_INITIALIZED,
    NO_DATA,
    SDK_ERROR
}
