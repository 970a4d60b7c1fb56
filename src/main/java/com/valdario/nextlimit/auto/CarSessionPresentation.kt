/*
 * Status text and optional button for the car pane; a null action means no button.
 */
package com.valdario.nextlimit.auto

import androidx.annotation.StringRes

internal data class CarSessionPresentation(
    @param:StringRes
    val statusText: Int,
    val action: CarSessionAction?,
)
