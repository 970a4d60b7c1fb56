/*
 * Holds the user's settings as an immutable value with defaults, and rejects out-of-range values
 * on construction, so every instance has a valid voice id, speech rate and simulation speed.
 * Changes made through copy rerun the same checks.
 */
package com.valdario.nextlimit.core.model

private const val MAXIMUM_SIMULATION_SPEED_KPH = 200

/**
 * The default speech rate of 1.15 lies inside this range.
 */
private const val MAXIMUM_SPEECH_RATE = 1.20

private const val MINIMUM_SIMULATION_SPEED_KPH = 0

private const val MINIMUM_SPEECH_RATE = 0.85

data class UserPreferences(
    val voiceAnnouncementsEnabled: Boolean = true,
    val announcementPolicy: AnnouncementPolicy = AnnouncementPolicy(),
    val audioBehavior: AudioBehavior = AudioBehavior.DUCK,
    val speechStyle: SpeechStyle = SpeechStyle.NORMAL,
    val speechLanguage: SpeechLanguage = SpeechLanguage.FRENCH,
    val speechVoiceId: String? = null,
    val speechRate: Double = 1.15,
    val keepDrivingScreenOn: Boolean = false,
    val extraDimEnabled: Boolean = false,
    val autoOpenDrivingScreen: Boolean = true,
    val showCurrentRoad: Boolean = true,
    val hapticOnCriticalError: Boolean = true,
    val onboardingCompleted: Boolean = false,
    val locationPermissionRequested: Boolean = false,
    val debugFakeProviderEnabled: Boolean = false,
    val debugSimulationSpeedKph: Int = 90,
    val debugDiagnosticOverlayEnabled: Boolean = false,
    val offlineAutomaticUpdatesEnabled: Boolean = false,
    val offlineUpdateNetworkPolicy: OfflineUpdateNetworkPolicy = OfflineUpdateNetworkPolicy.WIFI_ONLY,
) {
    /**
     * Any failed require throws IllegalArgumentException, so no invalid instance is ever created.
     */
    init {
        // A whitespace-only id such as " " is rejected.
        require(speechVoiceId == null || speechVoiceId.isNotBlank()) {
            "speechVoiceId must be null or non-blank"
        }
        // Both ends are inclusive, so 1.2 passes and 1.21 fails.
        require(speechRate in MINIMUM_SPEECH_RATE..MAXIMUM_SPEECH_RATE) {
            "speechRate must be between 0.85 and 1.2"
        }
        // Zero is allowed, as are both ends.
        require(debugSimulationSpeedKph in MINIMUM_SIMULATION_SPEED_KPH..MAXIMUM_SIMULATION_SPEED_KPH) {
            "debugSimulationSpeedKph must be between 0 and 200"
        }
    }
}
