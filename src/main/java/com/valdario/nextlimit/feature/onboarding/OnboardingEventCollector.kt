/*
 * Turns each onboarding event into a platform action: it launches the location permission request,
 * opens the app settings, or hands control back through the continue callback.
 */
package com.valdario.nextlimit.feature.onboarding

import android.content.Context
import androidx.activity.compose.ManagedActivityResultLauncher
import kotlinx.coroutines.flow.FlowCollector

internal class OnboardingEventCollector(
    private val permissionLauncher: ManagedActivityResultLauncher<Array<String>, Map<String, Boolean>>,
    private val context: Context,
    private val onContinue: () -> Unit,
) : FlowCollector<OnboardingEvent> {
    override suspend fun emit(value: OnboardingEvent) {
        when (value) {
            // The grant map from this launch goes to the callback the launcher was registered
            // with, not back through this collector.
            OnboardingEvent.RequestLocationPermission -> permissionLauncher.launch(locationPermissions())
            OnboardingEvent.OpenApplicationSettings -> context.openApplicationSettings()
            OnboardingEvent.Completed -> onContinue()
        }
    }
}
