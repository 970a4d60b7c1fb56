/*
 * Holds a compile-time flag, set to true, for debug settings availability.
 */
package com.valdario.nextlimit.feature.settings

internal const val DEBUG_SETTINGS_AVAILABLE: Boolean = true
