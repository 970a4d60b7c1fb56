/*
 * Defines the one-off commands onboarding emits for its host to carry out. The interface is
 * sealed, so an exhaustive when must cover all three.
 */
package com.valdario.nextlimit.feature.onboarding

sealed interface OnboardingEvent {
    data object RequestLocationPermission : OnboardingEvent
    data object OpenApplicationSettings : OnboardingEvent
    data object Completed : OnboardingEvent
}
