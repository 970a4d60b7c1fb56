/*
 * Defines the closed set of user intents the settings screen can emit, each carrying the one new
 * value to apply. Actions sit under four sealed group interfaces, so a handler can branch on the
 * group first and then on the concrete case, with the compiler checking each when for
 * exhaustiveness.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.AnnouncementTiming
import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.SpeechStyle

sealed interface SettingsAction {
    /**
     * The group markers hold no data, and every concrete action below implements exactly one of
     * them except TestVoice.
     */
    sealed interface Driving : SettingsAction
    sealed interface Audio : SettingsAction
    sealed interface Announcement : SettingsAction
    sealed interface Debug : SettingsAction

    data class SetShowCurrentRoad(val enabled: Boolean) : Driving
    data class SetAutoOpenDrivingScreen(val enabled: Boolean) : Driving
    data class SetKeepDrivingScreenOn(val enabled: Boolean) : Driving
    data class SetExtraDimEnabled(val enabled: Boolean) : Driving
    data class SetHapticOnCriticalError(val enabled: Boolean) : Driving

    data class SetSpeechLanguage(val language: SpeechLanguage) : Audio
    /**
     * The voice id is nullable, so handlers must accept null as a valid value.
     */
    data class SetSpeechVoice(val voiceId: String?) : Audio
    data class SetSpeechStyle(val style: SpeechStyle) : Audio
    data class SetSpeechRate(val value: Double) : Audio
    /**
     * TestVoice implements SettingsAction directly rather than Audio, so a when over Audio never
     * matches it; as a data object it is a single instance with no payload.
     */
    data object TestVoice : SettingsAction
    data class SetAudioBehavior(val behavior: AudioBehavior) : Audio

    data class SetVoiceAnnouncementsEnabled(val enabled: Boolean) : Announcement
    data class SetAnnouncementTiming(val timing: AnnouncementTiming) : Announcement
    data class SetSecondWarningEnabled(val enabled: Boolean) : Announcement
    data class SetAnnounceSpeedIncreases(val enabled: Boolean) : Announcement
    data class SetAnnounceSpeedReductions(val enabled: Boolean) : Announcement
    data class SetCurrentSpeedLimitReminderEnabled(val enabled: Boolean) : Announcement
    data class SetCurrentSpeedLimitReminderIntervalMinutes(val minutes: Int) : Announcement
    data class SetMinimumConfidence(val value: Double) : Announcement

    data class SetDebugDiagnosticOverlayEnabled(val enabled: Boolean) : Debug
    data class SetDebugFakeProviderEnabled(val enabled: Boolean) : Debug
    data class SetDebugSimulationSpeedKph(val value: Int) : Debug
}
