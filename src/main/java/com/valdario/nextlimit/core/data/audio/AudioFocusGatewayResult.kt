/*
 * Outcome of a focus request. REJECTED also covers abandoned gateways and unrecognized codes.
 */
package com.valdario.nextlimit.core.data.audio

internal enum class AudioFocusGatewayResult {
    GRANTED,
    DELAYED,
    REJECTED,
}
