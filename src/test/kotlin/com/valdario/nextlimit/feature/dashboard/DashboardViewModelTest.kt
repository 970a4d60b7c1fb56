/*
 * Tests DashboardViewModel with the real permission manager, which reads grants made on
 * Robolectric's shadow application, and a real session repository. Preferences and car connection
 * are fixed flows, and the driving session is a mutable flow the tests write into. Each test sets
 * an unconfined Main dispatcher on runTest's scheduler before building the view model, then keeps
 * uiState collected in backgroundScope so its value follows the sources. One test walks the start
 * rule through permission and session changes; the other checks that a driving-session error
 * reaches the dashboard state.
 */
package com.valdario.nextlimit.feature.dashboard

import android.Manifest
import com.valdario.nextlimit.core.data.permission.AndroidPermissionManager
import com.valdario.nextlimit.core.data.repository.DefaultDriveSessionRepository
import com.valdario.nextlimit.core.domain.CarConnectionMonitor
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.CarConnectionState
import com.valdario.nextlimit.core.model.DomainError
import com.valdario.nextlimit.core.model.DriveSessionState
import com.valdario.nextlimit.core.model.DrivingSessionUiState
import com.valdario.nextlimit.core.model.UserPreferences
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.flowOf
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.UnconfinedTestDispatcher
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The dashboard's start rule and error report, through its view model and the app's permission manager. */
@RunWith(RobolectricTestRunner::class)
class DashboardViewModelTest {
    /**
     * Shadow grants made on this application are what AndroidPermissionManager sees, so tests
     * change permissions here.
     */
    private val application = RuntimeEnvironment.getApplication()
    /**
     * Shared by the view model and the test, which moves it between states with transitionTo.
     */
    private val sessions = DefaultDriveSessionRepository()
    /**
     * The anonymous source exposes this very flow, so assigning driving.value reaches the view
     * model's driving input directly.
     */
    private val driving = MutableStateFlow(DrivingSessionUiState())

    /**
     * Builds a new view model on each call; the preferences update is a no-op and the car is
     * always DISCONNECTED, so only permissions, sessions and driving change during a test.
     */
    private fun viewModel() = DashboardViewModel(
        sessions,
        AndroidPermissionManager(application),
        object : UserPreferencesRepository {
            override val preferences = flowOf(UserPreferences())
            override suspend fun update(transform: (UserPreferences) -> UserPreferences) = Unit
        },
        object : CarConnectionMonitor { override val connectionState = flowOf(CarConnectionState.DISCONNECTED) },
        object : DrivingSessionUiStateSource { override val uiState = driving },
    )

    @After
    fun resetMain() = Dispatchers.resetMain()

    @Test
    fun startNeedsPreciseLocationAndAnIdleSession() = runTest(UnconfinedTestDispatcher()) {
        // Main shares testScheduler and is set before the view model is built, so work the view
        // model starts on Main runs eagerly in the test's own time.
        Dispatchers.setMain(UnconfinedTestDispatcher(testScheduler))
        val viewModel = viewModel()
        // The collector lives in backgroundScope, so runTest cancels it at the end instead of
        // waiting on it.
        backgroundScope.launch { viewModel.uiState.collect {} }
        assertFalse(viewModel.canStartSession())
        // With no location grant at all, the position status already reads ERROR.
        assertEquals(DashboardSystemStatus.ERROR, viewModel.uiState.value.positionStatus)
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_COARSE_LOCATION)
        assertFalse("approximate location is not enough", viewModel.canStartSession())

        // A grant made in the system settings counts once the screen resumes.
        shadowOf(application).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION)
        // The fine grant made just above reaches uiState only through this refresh.
        viewModel.refreshLocationPermission()
        assertTrue(viewModel.uiState.value.hasPreciseLocationPermission)
        assertTrue(viewModel.canStartSession())

        // STARTING already counts as under way, so starting needs an idle session, not just one
        // that is not ACTIVE.
        sessions.transitionTo(DriveSessionState.STARTING)
        assertFalse("a session under way cannot be started again", viewModel.canStartSession())
    }

    @Test
    fun lastSessionErrorComesFromTheDrivingSession() = runTest(UnconfinedTestDispatcher()) {
        Dispatchers.setMain(UnconfinedTestDispatcher(testScheduler))
        val viewModel = viewModel()
        backgroundScope.launch { viewModel.uiState.collect {} }
        // The error is pushed together with lastErrorSequence 1.
        driving.value = DrivingSessionUiState(lastError = DomainError.LocationUnavailable, lastErrorSequence = 1)
        assertEquals(DomainError.LocationUnavailable, viewModel.uiState.value.lastError)
    }
}
