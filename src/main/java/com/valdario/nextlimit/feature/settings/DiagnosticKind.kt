/*
 * Lists four diagnostic categories: position, map data, audio and network.
 */
package com.valdario.nextlimit.feature.settings

enum class DiagnosticKind {
    POSITION,
    MAP_DATA,
    AUDIO,
    NETWORK,
}
