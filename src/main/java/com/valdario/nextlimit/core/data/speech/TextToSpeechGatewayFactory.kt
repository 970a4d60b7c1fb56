/*
 * Builds a gateway whose engine startup result arrives through onInitialized.
 */
package com.valdario.nextlimit.core.data.speech

internal interface TextToSpeechGatewayFactory {
    fun create(onInitialized: (Boolean) -> Unit): TextToSpeechGateway
}
