/*
 * Converts user settings between the UserPreferences model and a flat DataStore Preferences map,
 * in both directions. Reading starts from a default-constructed UserPreferences and replaces each
 * field with the stored value when it is present and of the expected type, otherwise keeping the
 * default. The announcement policy is rebuilt as one unit and falls back entirely to its defaults
 * if building it throws, while speech rate and simulation speed are each checked by copying the
 * defaults with the stored value. Writing flattens every field, storing enums by name and
 * confidence by its raw value, and writes the voice id only when one is set.
 */
package com.valdario.nextlimit.core.data.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.mutablePreferencesOf

import com.valdario.nextlimit.core.model.AnnouncementPolicy
import com.valdario.nextlimit.core.model.AnnouncementTiming
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.UserPreferences

/**
 * Holds no state; each field's key must match between fromPreferences and toPreferences, so a
 * field added to one direction needs the same key in the other.
 */
internal object UserPreferencesMapper {

    fun fromPreferences(preferences: Preferences): UserPreferences {
        // One default instance serves both as the base for copy and as the source of every
        // fallback, so a missing key reads back exactly as a fresh UserPreferences would.
        // speechVoiceId is the exception: it has no default fallback and becomes null when absent,
        // of another type, or blank.
        val defaults = UserPreferences()
        return defaults.copy(
            voiceAnnouncementsEnabled = preferences.valueOrDefault(
                UserPreferencesKeys.voiceAnnouncementsEnabled,
                defaults.voiceAnnouncementsEnabled,
            ),
            announcementPolicy = preferences.toAnnouncementPolicy(defaults.announcementPolicy),
            audioBehavior = preferences.enumValueOrDefault(UserPreferencesKeys.audioBehavior, defaults.audioBehavior),
            speechStyle = preferences.enumValueOrDefault(UserPreferencesKeys.speechStyle, defaults.speechStyle),
            speechLanguage = preferences.enumValueOrDefault(UserPreferencesKeys.speechLanguage, defaults.speechLanguage),
            speechVoiceId = preferences.nonBlankStringOrNull(UserPreferencesKeys.speechVoiceId),
            speechRate = preferences.validSpeechRateOrDefault(defaults),
            keepDrivingScreenOn = preferences.valueOrDefault(
                UserPreferencesKeys.keepDrivingScreenOn,
                defaults.keepDrivingScreenOn,
            ),
            extraDimEnabled = preferences.valueOrDefault(
                UserPreferencesKeys.extraDimEnabled,
                defaults.extraDimEnabled,
            ),
            autoOpenDrivingScreen = preferences.valueOrDefault(
                UserPreferencesKeys.autoOpenDrivingScreen,
                defaults.autoOpenDrivingScreen,
            ),
            showCurrentRoad = preferences.valueOrDefault(
                UserPreferencesKeys.showCurrentRoad,
                defaults.showCurrentRoad,
            ),
            hapticOnCriticalError = preferences.valueOrDefault(
                UserPreferencesKeys.hapticOnCriticalError,
                defaults.hapticOnCriticalError,
            ),
            onboardingCompleted = preferences.valueOrDefault(
                UserPreferencesKeys.onboardingCompleted,
                defaults.onboardingCompleted,
            ),
            locationPermissionRequested = preferences.valueOrDefault(
                UserPreferencesKeys.locationPermissionRequested,
                defaults.locationPermissionRequested,
            ),
            debugFakeProviderEnabled = preferences.valueOrDefault(
                UserPreferencesKeys.debugFakeProviderEnabled,
                defaults.debugFakeProviderEnabled,
            ),
            debugSimulationSpeedKph = preferences.validSimulationSpeedOrDefault(defaults),
            debugDiagnosticOverlayEnabled = preferences.valueOrDefault(
                UserPreferencesKeys.debugDiagnosticOverlayEnabled,
                defaults.debugDiagnosticOverlayEnabled,
            ),
            offlineAutomaticUpdatesEnabled = preferences.valueOrDefault(
                UserPreferencesKeys.offlineAutomaticUpdatesEnabled,
                defaults.offlineAutomaticUpdatesEnabled,
            ),
            offlineUpdateNetworkPolicy = preferences.enumValueOrDefault(
                UserPreferencesKeys.offlineUpdateNetworkPolicy,
                defaults.offlineUpdateNetworkPolicy,
            ),
        )
    }

    /**
     * Every key is written on each call except speechVoiceId, which is added afterwards only when
     * non-null; fromPreferences reads its absence back as null. Enums are stored by name, so
     * renaming a constant makes older stored names fall back to the default on the next read.
     * minimumConfidence is stored as its raw value and wrapped in ProviderConfidence again when
     * read.
     */
    fun toPreferences(userPreferences: UserPreferences): Preferences =
        mutablePreferencesOf(
            UserPreferencesKeys.voiceAnnouncementsEnabled to userPreferences.voiceAnnouncementsEnabled,
            UserPreferencesKeys.announceSpeedReductions to
                userPreferences.announcementPolicy.announceSpeedReductions,
            UserPreferencesKeys.announceSpeedIncreases to
                userPreferences.announcementPolicy.announceSpeedIncreases,
            UserPreferencesKeys.currentSpeedLimitReminderEnabled to
                userPreferences.announcementPolicy.currentSpeedLimitReminderEnabled,
            UserPreferencesKeys.currentSpeedLimitReminderIntervalMinutes to
                userPreferences.announcementPolicy.currentSpeedLimitReminderIntervalMinutes,
            UserPreferencesKeys.minimumConfidence to
                userPreferences.announcementPolicy.minimumConfidence.value,
            UserPreferencesKeys.baseLeadTimeSeconds to
                userPreferences.announcementPolicy.baseLeadTimeSeconds,
            UserPreferencesKeys.minimumLeadDistanceMeters to
                userPreferences.announcementPolicy.minimumLeadDistanceMeters,
            UserPreferencesKeys.maximumLeadDistanceMeters to
                userPreferences.announcementPolicy.maximumLeadDistanceMeters,
            UserPreferencesKeys.significantReductionKmh to
                userPreferences.announcementPolicy.significantReductionKmh,
            UserPreferencesKeys.significantReductionExtraLeadTimeSeconds to
                userPreferences.announcementPolicy.significantReductionExtraLeadTimeSeconds,
            UserPreferencesKeys.secondWarningEnabled to
                userPreferences.announcementPolicy.secondWarningEnabled,
            UserPreferencesKeys.audioBehavior to userPreferences.audioBehavior.name,
            UserPreferencesKeys.speechStyle to userPreferences.speechStyle.name,
            UserPreferencesKeys.speechLanguage to userPreferences.speechLanguage.name,
            UserPreferencesKeys.speechRate to userPreferences.speechRate,
            UserPreferencesKeys.keepDrivingScreenOn to userPreferences.keepDrivingScreenOn,
            UserPreferencesKeys.extraDimEnabled to userPreferences.extraDimEnabled,
            UserPreferencesKeys.autoOpenDrivingScreen to userPreferences.autoOpenDrivingScreen,
            UserPreferencesKeys.showCurrentRoad to userPreferences.showCurrentRoad,
            UserPreferencesKeys.hapticOnCriticalError to userPreferences.hapticOnCriticalError,
            UserPreferencesKeys.onboardingCompleted to userPreferences.onboardingCompleted,
            UserPreferencesKeys.locationPermissionRequested to userPreferences.locationPermissionRequested,
            UserPreferencesKeys.debugFakeProviderEnabled to userPreferences.debugFakeProviderEnabled,
            UserPreferencesKeys.debugSimulationSpeedKph to userPreferences.debugSimulationSpeedKph,
            UserPreferencesKeys.debugDiagnosticOverlayEnabled to
                userPreferences.debugDiagnosticOverlayEnabled,
            UserPreferencesKeys.offlineAutomaticUpdatesEnabled to
                userPreferences.offlineAutomaticUpdatesEnabled,
            UserPreferencesKeys.offlineUpdateNetworkPolicy to
                userPreferences.offlineUpdateNetworkPolicy.name,
        ).also { mutablePreferences ->
            userPreferences.speechVoiceId?.let { voiceId ->
                mutablePreferences[UserPreferencesKeys.speechVoiceId] = voiceId
            }
        }

    /**
     * Reads all policy fields, falling back one by one for missing or mistyped keys, then builds
     * the policy inside runCatching. If the AnnouncementPolicy constructor, ProviderConfidence or
     * AnnouncementTiming.fromBaseLeadTimeSeconds throws, the whole policy reverts to defaults,
     * discarding any stored fields that were valid.
     */
    private fun Preferences.toAnnouncementPolicy(defaults: AnnouncementPolicy): AnnouncementPolicy =
        runCatching {
            // The base lead time is passed through AnnouncementTiming.fromBaseLeadTimeSeconds, and
            // only that result's baseLeadTimeSeconds is kept, so whatever the factory accepts or
            // returns decides the stored number.
            AnnouncementPolicy(
                announceSpeedReductions = valueOrDefault(
                    UserPreferencesKeys.announceSpeedReductions,
                    defaults.announceSpeedReductions,
                ),
                announceSpeedIncreases = valueOrDefault(
                    UserPreferencesKeys.announceSpeedIncreases,
                    defaults.announceSpeedIncreases,
                ),
                currentSpeedLimitReminderEnabled = valueOrDefault(
                    UserPreferencesKeys.currentSpeedLimitReminderEnabled,
                    defaults.currentSpeedLimitReminderEnabled,
                ),
                currentSpeedLimitReminderIntervalMinutes = valueOrDefault(
                    UserPreferencesKeys.currentSpeedLimitReminderIntervalMinutes,
                    defaults.currentSpeedLimitReminderIntervalMinutes,
                ),
                minimumConfidence = ProviderConfidence(
                    valueOrDefault(
                        UserPreferencesKeys.minimumConfidence,
                        defaults.minimumConfidence.value,
                    ),
                ),
                baseLeadTimeSeconds = AnnouncementTiming.fromBaseLeadTimeSeconds(
                    valueOrDefault(
                        UserPreferencesKeys.baseLeadTimeSeconds,
                        defaults.baseLeadTimeSeconds,
                    ),
                ).baseLeadTimeSeconds,
                minimumLeadDistanceMeters = valueOrDefault(
                    UserPreferencesKeys.minimumLeadDistanceMeters,
                    defaults.minimumLeadDistanceMeters,
                ),
                maximumLeadDistanceMeters = valueOrDefault(
                    UserPreferencesKeys.maximumLeadDistanceMeters,
                    defaults.maximumLeadDistanceMeters,
                ),
                significantReductionKmh = valueOrDefault(
                    UserPreferencesKeys.significantReductionKmh,
                    defaults.significantReductionKmh,
                ),
                significantReductionExtraLeadTimeSeconds = valueOrDefault(
                    UserPreferencesKeys.significantReductionExtraLeadTimeSeconds,
                    defaults.significantReductionExtraLeadTimeSeconds,
                ),
                secondWarningEnabled = valueOrDefault(
                    UserPreferencesKeys.secondWarningEnabled,
                    defaults.secondWarningEnabled,
                ),
            )
        }.getOrDefault(defaults)

    // Copying the defaults validates the persisted value; a rejected value falls back to the default.
    private fun Preferences.validSpeechRateOrDefault(defaults: UserPreferences): Double {
        val persisted = valueOrDefault(UserPreferencesKeys.speechRate, defaults.speechRate)
        // The copied instance is discarded; only whether construction succeeded matters.
        // runCatching catches any exception here, not just a validation failure.
        val validatedPreferences = runCatching { defaults.copy(speechRate = persisted) }
        // If the copy with the stored rate throws, the default rate is returned; otherwise the
        // stored rate is kept unchanged.
        return if (validatedPreferences.isSuccess) persisted else defaults.speechRate
    }

    // Copying the defaults validates the persisted value; a rejected value falls back to the default.
    private fun Preferences.validSimulationSpeedOrDefault(defaults: UserPreferences): Int {
        // A missing or non-Int stored value already becomes the default here, and the copy check
        // below then passes trivially.
        val persisted = valueOrDefault(
            UserPreferencesKeys.debugSimulationSpeedKph,
            defaults.debugSimulationSpeedKph,
        )
        val validatedPreferences = runCatching {
            defaults.copy(debugSimulationSpeedKph = persisted)
        }
        // A stored speed that the UserPreferences copy rejects is replaced by the default, so one
        // bad debug value does not affect the other fields.
        return if (validatedPreferences.isSuccess) persisted else defaults.debugSimulationSpeedKph
    }

    /**
     * Reads the raw map and uses a safe cast, so a missing key or a value of another type gives
     * null. Blank or whitespace-only text also gives null, so a stored "  " behaves like no voice
     * selected.
     */
    private fun Preferences.nonBlankStringOrNull(key: Preferences.Key<String>): String? =
        runCatching { asMap()[key] as? String }
            .getOrNull()
            ?.takeIf { value -> value.isNotBlank() }

    /**
     * Because T is reified, the as? T cast checks the real runtime type: a value stored with
     * another type under the same key name, such as an Int where a Boolean is expected, casts to
     * null and the default is returned. The elvis means a null result always becomes the default.
     */
    private inline fun <reified T> Preferences.valueOrDefault(
        key: Preferences.Key<T>,
        defaultValue: T,
    ): T = runCatching { asMap()[key] as? T }.getOrNull() ?: defaultValue

    /**
     * Unknown names make enumValueOf throw, and runCatching turns that into the default, so a
     * stored name of a removed or renamed constant reads back as defaultValue. Name matching is
     * case-sensitive.
     */
    private inline fun <reified T : Enum<T>> Preferences.enumValueOrDefault(
        key: Preferences.Key<String>,
        defaultValue: T,
    ): T = runCatching {
        // When the key is missing, the default's own name is looked up, which gives back
        // defaultValue without going through the failure path.
        val persistedName = valueOrDefault(key, defaultValue.name)
        enumValueOf<T>(persistedName)
    }.getOrDefault(defaultValue)
}
