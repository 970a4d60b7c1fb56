/*
 * Lists the states a voice test can report, with IDLE as the UI state's default.
 */
package com.valdario.nextlimit.feature.onboarding

enum class VoiceTestStatus {
    IDLE,
    INITIALIZING,
    SPEAKING,
    SUCCESS,
    ERROR,
}
