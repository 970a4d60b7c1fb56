package com.valdario.nextlimit.service.driving

/** Text and format patterns for the driving notification. */
data class DrivingNotificationCopy(
    val searching: String,
    val unavailable: String,
    val currentOnlyPattern: String,
    val currentAndUpcomingPattern: String,
    val unknownCurrentAndUpcomingPattern: String,
    val currentAndUnknownUpcomingPattern: String,
)
