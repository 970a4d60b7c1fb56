/*
 * Builds a request gateway for one configuration and wires onFocusChange in as its focus listener.
 */
package com.valdario.nextlimit.core.data.audio

internal interface AudioFocusGatewayFactory {
    fun create(
        configuration: AudioFocusConfiguration,
        onFocusChange: (AudioFocusChange) -> Unit,
    ): AudioFocusRequestGateway
}
