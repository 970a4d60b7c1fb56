/*
 * Compares and projects user preferences for the announcement pipeline: one check covers every
 * announcement input, a narrower one covers only the speech engine settings, and two mappers build
 * the announcement and speech-initialization views.
 */
@file:JvmName("DrivingAnnouncementPipelineKt")

package com.valdario.nextlimit.service.driving

import com.valdario.nextlimit.core.domain.AnnouncementPreferences
import com.valdario.nextlimit.core.model.SpeechLanguage
import com.valdario.nextlimit.core.model.UserPreferences

/**
 * True when any announcement-affecting field differs; rate, language and voice are delegated to
 * the speech check, so both checks agree on those fields.
 */
internal fun UserPreferences.announcementInputsDifferFrom(other: UserPreferences): Boolean =
    voiceAnnouncementsEnabled != other.voiceAnnouncementsEnabled ||
        announcementPolicy != other.announcementPolicy ||
        audioBehavior != other.audioBehavior ||
        speechStyle != other.speechStyle ||
        speechConfigurationDiffersFrom(other)

internal fun UserPreferences.speechConfigurationDiffersFrom(other: UserPreferences): Boolean =
    speechRate != other.speechRate ||
        speechLanguage != other.speechLanguage ||
        speechVoiceId != other.speechVoiceId

/**
 * Leaves out rate and voice, keeping only policy, style and language.
 */
internal fun UserPreferences.toAnnouncementPreferences(): AnnouncementPreferences =
    AnnouncementPreferences(
        policy = announcementPolicy,
        speechStyle = speechStyle,
        speechLanguage = speechLanguage,
    )

/**
 * Only these three fields decide whether speech must be reinitialized, and data class equality
 * compares them field by field.
 */
internal fun UserPreferences.speechInitializationSettings(): SpeechInitializationSettings =
    SpeechInitializationSettings(
        speechLanguage = speechLanguage,
        speechVoiceId = speechVoiceId,
        speechRate = speechRate,
    )

internal data class SpeechInitializationSettings(
    val speechLanguage: SpeechLanguage,
    val speechVoiceId: String?,
    val speechRate: Double,
)
