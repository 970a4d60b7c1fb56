/*
 * Holds the immutable snapshot the onboarding screen renders. Its defaults describe a fresh start
 * at the first step: no permission request yet, ducking audio, an idle voice test, and no request
 * or completion in flight.
 */
package com.valdario.nextlimit.feature.onboarding

import com.valdario.nextlimit.core.model.AudioBehavior
import com.valdario.nextlimit.core.model.LocationPermissionStatus

data class OnboardingUiState(
    val step: OnboardingStep = OnboardingStep.ANTICIPATION,
    val locationPermissionStatus: LocationPermissionStatus = LocationPermissionStatus.NOT_REQUESTED,
    val audioBehavior: AudioBehavior = AudioBehavior.DUCK,
    val voiceTestStatus: VoiceTestStatus = VoiceTestStatus.IDLE,
    val isLocationRequestInFlight: Boolean = false,
    val isCompleting: Boolean = false,
)
