/*
 * Voice test outcomes, where INITIALIZING and SPEAKING count as in progress in SettingsUiState.
 */
package com.valdario.nextlimit.feature.settings

enum class VoiceTestStatus {
    IDLE,
    INITIALIZING,
    SPEAKING,
    SUCCESS,
    ERROR,
    DRIVING_ACTIVE,
}
