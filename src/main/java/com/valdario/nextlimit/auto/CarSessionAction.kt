/*
 * Lists the two car-screen button choices, each carrying its label string resource.
 */
package com.valdario.nextlimit.auto

import androidx.annotation.StringRes
import com.valdario.nextlimit.R

internal enum class CarSessionAction(
    @param:StringRes
    val titleText: Int,
) {
    START(R.string.android_auto_action_start),
    STOP(R.string.android_auto_action_stop),
}
