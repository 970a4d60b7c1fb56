/*
 * Hosts the app's Compose navigation: it waits for the view model to resolve a start destination,
 * then builds a NavHost covering onboarding, dashboard, driving, settings and diagnostic screens.
 * Each screen gets callbacks that either move through the shared NavHostController or forward to
 * NextLimitAppActions for starting and stopping sessions and opening notification settings. A
 * LaunchedEffect pushes the driving screen whenever the view model raises its auto-open flag.
 * Private NavHostController extensions hold the back-stack rules for leaving onboarding, routing
 * settings sections and returning to the dashboard.
 */
package com.valdario.nextlimit

import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.hilt.lifecycle.viewmodel.compose.hiltViewModel
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavGraphBuilder
import androidx.navigation.NavHostController
import androidx.navigation.compose.NavHost
import androidx.navigation.compose.composable
import androidx.navigation.compose.rememberNavController
import com.valdario.nextlimit.NextLimitDestination.ABOUT
import com.valdario.nextlimit.NextLimitDestination.DASHBOARD
import com.valdario.nextlimit.NextLimitDestination.DIAGNOSTICS
import com.valdario.nextlimit.NextLimitDestination.DRIVE_SIMULATOR
import com.valdario.nextlimit.NextLimitDestination.DRIVING
import com.valdario.nextlimit.NextLimitDestination.GPS_REPLAY
import com.valdario.nextlimit.NextLimitDestination.OFFLINE_MAPS
import com.valdario.nextlimit.NextLimitDestination.ONBOARDING
import com.valdario.nextlimit.NextLimitDestination.SETTINGS
import com.valdario.nextlimit.feature.dashboard.DashboardActions
import com.valdario.nextlimit.feature.dashboard.DashboardRoute
import com.valdario.nextlimit.feature.driving.DrivingRoute
import com.valdario.nextlimit.feature.onboarding.OnboardingRoute
import com.valdario.nextlimit.feature.settings.AboutRoute
import com.valdario.nextlimit.feature.settings.DiagnosticsRoute
import com.valdario.nextlimit.feature.settings.DriveSimulatorRoute
import com.valdario.nextlimit.feature.settings.GpsReplayRoute
import com.valdario.nextlimit.feature.settings.OfflineMapsRoute
import com.valdario.nextlimit.feature.settings.SettingsRoute
import com.valdario.nextlimit.feature.settings.SettingsSection

/**
 * Root composable: reads both view-model flows with lifecycle awareness and shows the navigation
 * host only once a start destination exists.
 */
@Composable
fun NextLimitApp(
    actions: NextLimitAppActions,
    notificationPermissionDenied: Boolean = false,
    modifier: Modifier = Modifier,
    navController: NavHostController = rememberNavController(),
    viewModel: NextLimitAppViewModel = hiltViewModel(),
) {
    val startDestination by viewModel.startDestination.collectAsStateWithLifecycle()
    val shouldAutoOpenDriving by viewModel.shouldAutoOpenDrivingScreen.collectAsStateWithLifecycle()
    // Delegated properties cannot be smart cast, so the value is copied to a local to let the null
    // check below narrow it to non-null.
    val currentStartDestination = startDestination
    if (currentStartDestination == null) {
        // Blank background while the start destination is still unresolved.
        Surface(
            modifier = modifier.fillMaxSize(),
            color = MaterialTheme.colorScheme.background,
        ) {}
        // Returning early means the NavHost is never built with a null start route; the next
        // emission of a non-null destination recomposes this function and reaches the host.
        return
    }
    NextLimitNavHost(
        navController = navController,
        state = NextLimitNavigationState(
            startDestination = currentStartDestination,
            shouldAutoOpenDriving = shouldAutoOpenDriving,
            notificationPermissionDenied = notificationPermissionDenied,
        ),
        actions = actions,
        modifier = modifier,
    )
}

@Composable
private fun NextLimitNavHost(
    navController: NavHostController,
    state: NextLimitNavigationState,
    actions: NextLimitAppActions,
    modifier: Modifier = Modifier,
) {
    NavHost(
        navController = navController,
        startDestination = state.startDestination.route,
        modifier = modifier,
    ) {
        primaryDestinations(
            navController = navController,
            actions = actions,
            notificationPermissionDenied = state.notificationPermissionDenied,
        )
        settingsDestinations(navController = navController)
        diagnosticDestinations(navController = navController, actions = actions)
    }

    // Keyed on the flag, so the effect reruns only when the flag changes value; a flag that stays
    // true does not push DRIVING again after the user leaves it.
    LaunchedEffect(state.shouldAutoOpenDriving) {
        if (!state.shouldAutoOpenDriving) return@LaunchedEffect
        // Skips navigation when DRIVING is already the visible route, for example when it was
        // itself the start destination, avoiding a second copy.
        if (navController.currentDestination?.route == DRIVING.route) return@LaunchedEffect
        // Push DRIVING on top of the current back stack, keeping a single instance on top.
        navController.navigate(DRIVING.route) { launchSingleTop = true }
    }
}

private fun NavGraphBuilder.primaryDestinations(
    navController: NavHostController,
    actions: NextLimitAppActions,
    notificationPermissionDenied: Boolean,
) {
    // OFFLINE_MAPS is pushed above ONBOARDING, so its back action pops it and returns to
    // onboarding instead of finishing it.
    composable(route = ONBOARDING.route) {
        val onFinish = { navController.finishOnboarding() }
        val onOpenOfflineMaps = {
            navController.navigate(OFFLINE_MAPS.route)
        }
        OnboardingRoute(
            onFinish = onFinish,
            onOpenOfflineMaps = onOpenOfflineMaps,
        )
    }
    composable(route = DASHBOARD.route) {
        DashboardRoute(
            actions =
                DashboardActions(
                    onStartSession = actions.onStartSession,
                    onStopSession = actions.onStopSession,
                    onDrivingClick = {
                        navController.navigate(DRIVING.route)
                    },
                    onSettingsClick = {
                        navController.navigate(SETTINGS.route)
                    },
                ),
            notificationPermissionDenied = notificationPermissionDenied,
            onOpenNotificationSettings = actions.onOpenNotificationSettings,
        )
    }
    // Back and exit share one path, so both leave at most one DASHBOARD beneath and never stack
    // another dashboard above the driving screen.
    composable(route = DRIVING.route) {
        DrivingRoute(
            onStopSession = actions.onStopSession,
            onBackToDashboard = { navController.returnToDashboard() },
            onExitToDashboard = { navController.returnToDashboard() },
        )
    }
}

private fun NavGraphBuilder.settingsDestinations(
    navController: NavHostController,
) {
    // Back pops the current entry; section clicks go through navigateFromSettings, which maps each
    // section to a route or to no navigation.
    composable(route = SETTINGS.route) {
        SettingsRoute(
            onBackClick = { navController.popBackStack() },
            onSectionClick = navController::navigateFromSettings,
        )
    }
    composable(route = ABOUT.route) {
        AboutRoute(onBackClick = { navController.popBackStack() })
    }
    composable(route = OFFLINE_MAPS.route) {
        OfflineMapsRoute(onBackClick = { navController.popBackStack() })
    }
}

private fun NavGraphBuilder.diagnosticDestinations(
    navController: NavHostController,
    actions: NextLimitAppActions,
) {
    composable(route = DIAGNOSTICS.route) {
        DiagnosticsRoute(
            onBackClick = { navController.popBackStack() },
            onDriveSimulatorClick = {
                navController.navigate(DRIVE_SIMULATOR.route)
            },
            onGpsReplayClick = {
                navController.navigate(GPS_REPLAY.route)
            },
        )
    }
    composable(route = DRIVE_SIMULATOR.route) {
        DriveSimulatorRoute(onBackClick = { navController.popBackStack() })
    }
    composable(route = GPS_REPLAY.route) {
        GpsReplayRoute(
            onBackClick = { navController.popBackStack() },
            onStartSession = actions.onStartSession,
            onStopSession = actions.onStopSession,
        )
    }
}

/**
 * Removes ONBOARDING together with everything above it, so back from the dashboard cannot reopen
 * onboarding: a stack of [ONBOARDING] becomes [DASHBOARD].
 */
private fun NavHostController.finishOnboarding() {
    navigate(DASHBOARD.route) {
        popUpTo(ONBOARDING.route) {
            inclusive = true
        }
    }
}

private fun NavHostController.navigateFromSettings(section: SettingsSection) {
    // A when over the enum must name every section; the AUDIO, DRIVING, PRIVACY and ANNOUNCEMENTS
    // branch yields Unit and leaves the back stack as it is.
    when (section) {
        SettingsSection.AUDIO,
        SettingsSection.DRIVING,
        SettingsSection.PRIVACY,
        SettingsSection.ANNOUNCEMENTS,
        -> Unit
        // MAP_DATA opens the same offline maps screen that onboarding uses, pushed above SETTINGS.
        SettingsSection.MAP_DATA -> navigate(OFFLINE_MAPS.route)
        SettingsSection.DIAGNOSTICS -> navigate(DIAGNOSTICS.route)
        SettingsSection.ABOUT -> navigate(ABOUT.route)
    }
}

/**
 * Example: [DASHBOARD, DRIVING] pops to [DASHBOARD] and keeps the existing dashboard entry;
 * [DRIVING] alone has no dashboard to pop to, so the fallback below replaces it with [DASHBOARD].
 */
private fun NavHostController.returnToDashboard() {
    // popBackStack returns false when DASHBOARD is not on the stack, and in that case it leaves
    // the stack unchanged.
    val didPopToDashboard = popBackStack(DASHBOARD.route, inclusive = false)
    if (!didPopToDashboard) {
        // DASHBOARD is not in the stack: reset the whole graph so only one
        // DRIVING instance lives at a time.
        navigate(DASHBOARD.route) {
            // Popping up to the graph id inclusively clears every entry, so DASHBOARD becomes the
            // only entry on the stack.
            popUpTo(graph.id) { inclusive = true }
        }
    }
}
