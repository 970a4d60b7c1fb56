package com.valdario.nextlimit.core.model

/**
 * High-level connection state reported by Android Auto integration layers.
 */
public enum class CarConnectionState {
    /**
     * Initial state, before any car link is reported.
     */
    DISCONNECTED,
    CONNECTING,
    CONNECTED,
}
