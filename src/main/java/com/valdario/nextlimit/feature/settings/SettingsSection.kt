/*
 * Lists seven settings sections, whose ordinals follow declaration order.
 */
package com.valdario.nextlimit.feature.settings

enum class SettingsSection {
    ANNOUNCEMENTS,
    AUDIO,
    DRIVING,
    MAP_DATA,
    PRIVACY,
    DIAGNOSTICS,
    ABOUT,
}
