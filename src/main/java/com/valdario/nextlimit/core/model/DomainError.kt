/*
 * Lists the closed set of failure kinds the domain reports; provider failures carry a reason and
 * unexpected failures carry a context string.
 */
package com.valdario.nextlimit.core.model

sealed interface DomainError {
    data object PermissionDenied : DomainError

    data object LocationUnavailable : DomainError

    data class ProviderUnavailable(
        val reason: ProviderFailureReason,
    ) : DomainError

    data object SpeechUnavailable : DomainError

    data object AudioFocusDenied : DomainError

    data class Unexpected(
        val context: String,
    ) : DomainError
}
