/*
 * Announcement text with an optional distance in meters and estimated seconds.
 */
package com.valdario.nextlimit.core.domain

data class FormattedAnnouncementText(
    val text: String,
    val distanceMeters: Int?,
    val estimatedSeconds: Long? = null,
)
