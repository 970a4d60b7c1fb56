/*
 * Lists the app's screens with their route strings, where child screens put their parent's route
 * before a slash.
 */
package com.valdario.nextlimit

enum class NextLimitDestination(val route: String) {
    ONBOARDING("onboarding"),
    DASHBOARD("dashboard"),
    DRIVING("driving"),
    SETTINGS("settings"),
    OFFLINE_MAPS("settings/offline-maps"),
    ABOUT("about"),
    DIAGNOSTICS("diagnostics"),
    DRIVE_SIMULATOR("diagnostics/drive-simulator"),
    GPS_REPLAY("diagnostics/gps-replay"),
}
