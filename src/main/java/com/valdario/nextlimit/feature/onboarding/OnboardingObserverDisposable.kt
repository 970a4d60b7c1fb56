/*
 * Serves as the cleanup result of a Compose DisposableEffect. It detaches the given observer from
 * the owner's lifecycle when the effect leaves composition or restarts.
 */
package com.valdario.nextlimit.feature.onboarding

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

internal class OnboardingObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    override fun dispose() {
        lifecycleOwner.lifecycle.removeObserver(observer)
    }
}
