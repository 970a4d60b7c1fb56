/*
 * Tests DrivingViewModel with a DataStore preferences repository on a temporary file, the app's
 * file-backed community report store, and a DrivingAssistService whose only working member is the
 * assist state flow. Main is a StandardTestDispatcher on runTest's scheduler, so the view model's
 * queued work runs only while the test suspends; tests therefore set assist and then wait with
 * awaitState. Every view model is recorded so tearDown can cancel its scope, then reset Main and
 * stop the DataStore job. The tests cover the speed gate for secondary interactions, one-at-a-time
 * report saving with its error case, and screen preferences reaching the state.
 */
package com.valdario.nextlimit.feature.driving

import androidx.datastore.preferences.core.PreferenceDataStoreFactory
import androidx.lifecycle.viewModelScope
import com.valdario.nextlimit.core.data.coroutines.DefaultDispatcherProvider
import com.valdario.nextlimit.core.data.preferences.DataStoreUserPreferencesRepository
import com.valdario.nextlimit.core.data.road.FileCommunityReportRepository
import com.valdario.nextlimit.core.domain.DefaultCommunityReportingService
import com.valdario.nextlimit.core.domain.DrivingAssistService
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.model.CommunityReportType
import com.valdario.nextlimit.core.model.DrivingAssistState
import com.valdario.nextlimit.core.model.DrivingSessionUiState
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.VehicleLocation
import java.io.File
import java.time.Instant
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The driving screen's rules that rest on its view model, with the app's preferences and report stores. */
@RunWith(RobolectricTestRunner::class)
class DrivingViewModelTest {
    @get:Rule
    val folder = TemporaryFolder()
    /**
     * One fixed instant stamps every assist state and location, so no result depends on the wall
     * clock.
     */
    private val now = Instant.parse("2026-01-01T10:00:00Z")
    /**
     * Null until a test sets it, so a new view model starts with no assist data and no known
     * speed.
     */
    private val assist = MutableStateFlow<DrivingAssistState?>(null)
    /**
     * Built on the Robolectric application; pending() later reads back what was saved.
     */
    private val reports = FileCommunityReportRepository(RuntimeEnvironment.getApplication(), DefaultDispatcherProvider())
    /**
     * Parent of the DataStore scope, so tearDown can stop its IO work.
     */
    private val storeJob = Job()
    private val viewModels = mutableListOf<DrivingViewModel>()
    /**
     * The file lambda runs only when DataStore first touches the file, by which time the rule has
     * created folder.root; each test starts with an empty preferences file.
     */
    private val preferences = DataStoreUserPreferencesRepository(
        PreferenceDataStoreFactory.create(scope = CoroutineScope(Dispatchers.IO + storeJob)) {
            File(folder.root, "user_preferences.preferences_pb")
        },
    )

    /**
     * Unknown limit, no upcoming changes, no road and FULL confidence, so only speed and position
     * differ between states.
     */
    private fun assistState(speedKph: Double?, position: VehicleLocation? = null) = DrivingAssistState(
        vehicleSpeedKph = speedKph,
        currentSpeedLimit = SpeedLimitInfo.UNKNOWN,
        upcomingChanges = emptyList(),
        matchedRoad = null,
        roadName = null,
        confidence = ProviderConfidence.FULL,
        updatedAt = now,
        vehiclePosition = position,
    )

    private fun TestScope.viewModel(): DrivingViewModel {
        // A StandardTestDispatcher queues launched work until the test suspends, so awaitState is
        // what lets the view model react.
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        // Delegating to unused() makes every member but state throw UnsupportedOperationException
        // naming the method, so any other call fails the test.
        val assistService = object : DrivingAssistService by unused<DrivingAssistService>() {
            override val state = assist
        }
        // The reporting service is built on the same assistService, so its speed and position also
        // come from assist.
        val viewModel = DrivingViewModel(
            object : DrivingSessionUiStateSource { override val uiState = MutableStateFlow(DrivingSessionUiState()) },
            assistService,
            DefaultCommunityReportingService(assistService, reports),
            preferences,
        )
        // Keeps uiState subscribed for the whole test; backgroundScope cancels the collector when
        // runTest ends.
        backgroundScope.launch { viewModel.uiState.collect {} }
        viewModels += viewModel
        return viewModel
    }

    /**
     * Suspends until a state passes test; the suspension is also what lets queued dispatcher work
     * run.
     */
    private suspend fun DrivingViewModel.awaitState(test: (DrivingUiState) -> Boolean) = uiState.first(test)

    @After
    fun tearDown() {
        // View-model scopes are cancelled before Main is reset, so none of their coroutines is
        // left on a dispatcher that is going away.
        viewModels.forEach { it.viewModelScope.cancel() }
        Dispatchers.resetMain()
        storeJob.cancel()
    }

    @Test
    fun reportIsOfferedOnlyAtWalkingSpeed() = runTest {
        val viewModel = viewModel()
        // Here assist is still null, so the speed is unknown.
        assertFalse("unknown speed counts as moving", viewModel.uiState.value.allowsSecondaryInteractions)
        assist.value = assistState(speedKph = 5.0)
        // 5.0 km/h still allows secondary interactions, while 5.1 does not: the limit is 5.0,
        // inclusive.
        assertTrue(viewModel.awaitState { it.vehicleSpeedKph == 5.0 }.allowsSecondaryInteractions)
        assist.value = assistState(speedKph = 5.1)
        assertFalse(viewModel.awaitState { it.vehicleSpeedKph == 5.1 }.allowsSecondaryInteractions)
    }

    @Test
    fun reportIsSavedOnceAndAFailureShowsAsError() = runTest {
        val viewModel = viewModel()
        // Speed 0 but no position: the first report ends in ERROR.
        assist.value = assistState(speedKph = 0.0)
        viewModel.submitReport(CommunityReportType.ROAD_WORKS)
        viewModel.awaitState { it.communityReportStatus == CommunityReportUiStatus.ERROR }

        // Now with a position, so a report can be saved.
        assist.value = assistState(speedKph = 0.0, position = VehicleLocation(48.85, 2.35, 5.0, 0.0, null, now))
        // Both submits are queued before any view-model work runs; only the first is saved, as the
        // assertion below shows.
        viewModel.submitReport(CommunityReportType.INCORRECT_SPEED_LIMIT)
        viewModel.submitReport(CommunityReportType.OTHER)
        viewModel.awaitState { it.communityReportStatus == CommunityReportUiStatus.SUBMITTED }
        // Only INCORRECT_SPEED_LIMIT is pending: neither the failed ROAD_WORKS nor the second
        // submit left a saved report.
        assertEquals(listOf(CommunityReportType.INCORRECT_SPEED_LIMIT), reports.pending().map { it.type })
    }

    @Test
    fun screenPreferencesReachTheDrivingState() = runTest {
        // Saved before the view model exists, so the view model must read the stored values, not
        // only later changes.
        preferences.update { it.copy(keepDrivingScreenOn = true, extraDimEnabled = true) }
        viewModel().awaitState { it.keepDrivingScreenOn && it.extraDimEnabled }
    }
}

/**
 * Builds a JDK dynamic proxy for interface T (reified, so its class is known at runtime) whose
 * every method throws UnsupportedOperationException with the method's name; T must be an interface
 * for the proxy to be created.
 */
private inline fun <reified T : Any> unused(): T = java.lang.reflect.Proxy.newProxyInstance(
    T::class.java.classLoader,
    arrayOf(T::class.java),
) { _, method, _ -> throw UnsupportedOperationException(method.name) } as T
