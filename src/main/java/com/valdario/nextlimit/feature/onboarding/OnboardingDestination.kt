/*
 * Holds the constant route string for the onboarding destination.
 */
package com.valdario.nextlimit.feature.onboarding

object OnboardingDestination {
    const val ROUTE = "onboarding"
}
