/*
 * Requests and releases audio focus. The Android implementation rejects requests once abandoned.
 */
package com.valdario.nextlimit.core.data.audio

internal interface AudioFocusRequestGateway {
    fun request(): AudioFocusGatewayResult

    fun abandon()
}
