/*
 * Restores a view's keepScreenOn flag to its earlier value when a Compose effect is disposed.
 */
package com.valdario.nextlimit.feature.driving

import android.view.View
import androidx.compose.runtime.DisposableEffectResult

internal class KeepScreenOnDisposableEffect(
    private val view: View,
    private val previousKeepScreenOn: Boolean,
) : DisposableEffectResult {
    override fun dispose() {
        view.keepScreenOn = previousKeepScreenOn
    }
}
