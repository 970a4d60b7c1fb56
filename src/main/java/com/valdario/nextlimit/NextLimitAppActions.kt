package com.valdario.nextlimit

/**
 * The session controls that the activity hands to the screens: start and stop the driving session,
 * and open the app's notification settings.
 */
data class NextLimitAppActions(
    val onStartSession: () -> Unit,
    val onStopSession: () -> Unit,
    val onOpenNotificationSettings: () -> Unit,
)
