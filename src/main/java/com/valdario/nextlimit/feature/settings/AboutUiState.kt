/*
 * Holds the default product name and French tagline text for display.
 */
package com.valdario.nextlimit.feature.settings

data class AboutUiState(
    val productName: String = "NextLimit",
    val tagline: String = "Votre prochaine limitation, annoncée à temps.",
)
