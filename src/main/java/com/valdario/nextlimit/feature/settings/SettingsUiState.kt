/*
 * Immutable state for the settings screen, starting as loading with an empty voice catalog and an
 * idle voice test. Its derived properties combine the test status with the loading and driving
 * flags.
 */
package com.valdario.nextlimit.feature.settings

import com.valdario.nextlimit.core.model.AnnouncementTiming
import com.valdario.nextlimit.core.model.SpeechVoice
import com.valdario.nextlimit.core.model.UserPreferences

data class SettingsUiState(
    val sections: List<SettingsSection> = SettingsSection.entries,
    val preferences: UserPreferences = UserPreferences(),
    val announcementTiming: AnnouncementTiming = AnnouncementTiming.BALANCED,
    val isLoading: Boolean = true,
    val saveError: SettingsSaveError? = null,
    val debugOptionsVisible: Boolean = true,
    val voiceTestStatus: VoiceTestStatus = VoiceTestStatus.IDLE,
    val isDriveSessionRunning: Boolean = false,
    val availableVoices: List<SpeechVoice> = emptyList(),
    val isVoiceCatalogLoading: Boolean = true,
) {
    val isVoiceTestInProgress: Boolean
        get() = voiceTestStatus == VoiceTestStatus.INITIALIZING ||
            voiceTestStatus == VoiceTestStatus.SPEAKING

    /**
     * True only when loading is done, no test is initializing or speaking, and no drive session
     * runs, so SUCCESS or ERROR both allow a retest.
     */
    val canTestVoice: Boolean
        get() = !isLoading && !isVoiceTestInProgress && !isDriveSessionRunning
}
