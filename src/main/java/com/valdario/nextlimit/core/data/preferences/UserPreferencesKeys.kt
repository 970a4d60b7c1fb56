package com.valdario.nextlimit.core.data.preferences

import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.doublePreferencesKey
import androidx.datastore.preferences.core.intPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey

/**
 * These key names are what is persisted on disk; renaming one orphans the value already stored
 * under it. Enums are stored by name, confidence by its raw value.
 */
internal object UserPreferencesKeys {
    val voiceAnnouncementsEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("voice_announcements_enabled")
    val announceSpeedReductions: Preferences.Key<Boolean> = booleanPreferencesKey("announce_speed_reductions")
    val announceSpeedIncreases: Preferences.Key<Boolean> = booleanPreferencesKey("announce_speed_increases")
    val currentSpeedLimitReminderEnabled: Preferences.Key<Boolean> =
        booleanPreferencesKey("current_speed_limit_reminder_enabled")
    val currentSpeedLimitReminderIntervalMinutes: Preferences.Key<Int> =
        intPreferencesKey("current_speed_limit_reminder_interval_minutes")
    val minimumConfidence: Preferences.Key<Double> = doublePreferencesKey("minimum_confidence")
    val baseLeadTimeSeconds: Preferences.Key<Double> = doublePreferencesKey("base_lead_time_seconds")
    val minimumLeadDistanceMeters: Preferences.Key<Double> = doublePreferencesKey("minimum_lead_distance_meters")
    val maximumLeadDistanceMeters: Preferences.Key<Double> = doublePreferencesKey("maximum_lead_distance_meters")
    val significantReductionKmh: Preferences.Key<Int> = intPreferencesKey("significant_reduction_kmh")
    val significantReductionExtraLeadTimeSeconds: Preferences.Key<Double> =
        doublePreferencesKey("significant_reduction_extra_lead_time_seconds")
    val secondWarningEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("second_warning_enabled")
    val audioBehavior: Preferences.Key<String> = stringPreferencesKey("audio_behavior")
    val speechStyle: Preferences.Key<String> = stringPreferencesKey("speech_style")
    val speechLanguage: Preferences.Key<String> = stringPreferencesKey("speech_language")
    val speechVoiceId: Preferences.Key<String> = stringPreferencesKey("speech_voice_id")
    val speechRate: Preferences.Key<Double> = doublePreferencesKey("speech_rate")
    val keepDrivingScreenOn: Preferences.Key<Boolean> = booleanPreferencesKey("keep_driving_screen_on")
    val extraDimEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("extra_dim_enabled")
    val autoOpenDrivingScreen: Preferences.Key<Boolean> = booleanPreferencesKey("auto_open_driving_screen")
    val showCurrentRoad: Preferences.Key<Boolean> = booleanPreferencesKey("show_current_road")
    val hapticOnCriticalError: Preferences.Key<Boolean> = booleanPreferencesKey("haptic_on_critical_error")
    val onboardingCompleted: Preferences.Key<Boolean> = booleanPreferencesKey("onboarding_completed")
    val locationPermissionRequested: Preferences.Key<Boolean> =
        booleanPreferencesKey("location_permission_requested")
    val debugFakeProviderEnabled: Preferences.Key<Boolean> = booleanPreferencesKey("debug_fake_provider_enabled")
    val debugSimulationSpeedKph: Preferences.Key<Int> = intPreferencesKey("debug_simulation_speed_kph")
    val debugDiagnosticOverlayEnabled: Preferences.Key<Boolean> =
        booleanPreferencesKey("debug_diagnostic_overlay_enabled")
    val offlineAutomaticUpdatesEnabled: Preferences.Key<Boolean> =
        booleanPreferencesKey("offline_automatic_updates_enabled")
    val offlineUpdateNetworkPolicy: Preferences.Key<String> = stringPreferencesKey("offline_update_network_policy")
}
