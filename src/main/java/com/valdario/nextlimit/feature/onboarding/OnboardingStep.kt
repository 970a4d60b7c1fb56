/*
 * Enumerates the onboarding stages, and the UI state starts at ANTICIPATION by default.
 */
package com.valdario.nextlimit.feature.onboarding

enum class OnboardingStep {
    ANTICIPATION,
    PARALLEL_USE,
    LOCATION,
    VOICE_TEST,
    MAP_DATA,
    READY,
}
