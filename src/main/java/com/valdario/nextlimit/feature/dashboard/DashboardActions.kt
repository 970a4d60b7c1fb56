/*
 * Groups four dashboard callbacks: session start, session stop, driving and settings.
 */
package com.valdario.nextlimit.feature.dashboard

data class DashboardActions(
    val onStartSession: () -> Unit,
    val onStopSession: () -> Unit,
    val onDrivingClick: () -> Unit,
    val onSettingsClick: () -> Unit,
)
