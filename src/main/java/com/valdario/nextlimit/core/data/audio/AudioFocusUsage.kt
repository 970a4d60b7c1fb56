/*
 * Audio usage for focus requests, mapped to USAGE_ASSISTANCE_NAVIGATION_GUIDANCE.
 */
package com.valdario.nextlimit.core.data.audio

internal enum class AudioFocusUsage {
    NAVIGATION_GUIDANCE,
}
