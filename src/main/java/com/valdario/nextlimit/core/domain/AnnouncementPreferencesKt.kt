/*
 * Defines the 15-second default announcement cooldown used by AnnouncementPreferences.
 */
package com.valdario.nextlimit.core.domain

import java.time.Duration

private const val DEFAULT_ANNOUNCEMENT_COOLDOWN_SECONDS = 15L

internal val DEFAULT_ANNOUNCEMENT_COOLDOWN: Duration = Duration.ofSeconds(DEFAULT_ANNOUNCEMENT_COOLDOWN_SECONDS)
