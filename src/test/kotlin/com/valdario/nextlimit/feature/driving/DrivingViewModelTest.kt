package com.valdario.nextlimit.feature.driving

import com.valdario.nextlimit.core.domain.CommunityReportRepository
import com.valdario.nextlimit.core.domain.DefaultCommunityReportingService
import com.valdario.nextlimit.core.domain.DrivingAssistService
import com.valdario.nextlimit.core.domain.DrivingSessionUiStateSource
import com.valdario.nextlimit.core.domain.UserPreferencesRepository
import com.valdario.nextlimit.core.model.CommunityReportType
import com.valdario.nextlimit.core.model.CommunityRoadReport
import com.valdario.nextlimit.core.model.DrivingAssistState
import com.valdario.nextlimit.core.model.DrivingSessionUiState
import com.valdario.nextlimit.core.model.ProviderConfidence
import com.valdario.nextlimit.core.model.SpeedLimitInfo
import com.valdario.nextlimit.core.model.UserPreferences
import com.valdario.nextlimit.core.model.VehicleLocation
import java.time.Instant
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.test.StandardTestDispatcher
import kotlinx.coroutines.test.TestScope
import kotlinx.coroutines.test.advanceUntilIdle
import kotlinx.coroutines.test.resetMain
import kotlinx.coroutines.test.runTest
import kotlinx.coroutines.test.setMain
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

/** The driving screen's rules that rest on its view model. */
class DrivingViewModelTest {
    private val now = Instant.parse("2026-01-01T10:00:00Z")
    private val assist = MutableStateFlow(assistState(speedKph = null, position = null))
    private val preferences = MutableStateFlow(UserPreferences())
    private val saved = mutableListOf<CommunityRoadReport>()

    private fun assistState(speedKph: Double?, position: VehicleLocation?) = DrivingAssistState(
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
        Dispatchers.setMain(StandardTestDispatcher(testScheduler))
        val assistService = object : DrivingAssistService by unused<DrivingAssistService>() {
            override val state = assist
        }
        val repository = object : CommunityReportRepository {
            override suspend fun submit(report: CommunityRoadReport) = report.also { saved += it }
            override suspend fun pending() = saved.toList()
        }
        val viewModel = DrivingViewModel(
            object : DrivingSessionUiStateSource { override val uiState = MutableStateFlow(DrivingSessionUiState()) },
            assistService,
            DefaultCommunityReportingService(assistService, repository),
            object : UserPreferencesRepository {
                override val preferences = this@DrivingViewModelTest.preferences
                override suspend fun update(transform: (UserPreferences) -> UserPreferences) = preferences.update(transform)
            },
        )
        backgroundScope.launch { viewModel.uiState.collect {} }
        return viewModel
    }

    @After
    fun resetMain() = Dispatchers.resetMain()

    @Test
    fun reportIsOfferedOnlyAtWalkingSpeed() = runTest {
        val viewModel = viewModel()
        advanceUntilIdle()
        assertFalse("unknown speed counts as moving", viewModel.uiState.value.allowsSecondaryInteractions)
        assist.value = assistState(speedKph = 5.0, position = null)
        advanceUntilIdle()
        assertTrue(viewModel.uiState.value.allowsSecondaryInteractions)
        assist.value = assistState(speedKph = 5.1, position = null)
        advanceUntilIdle()
        assertFalse(viewModel.uiState.value.allowsSecondaryInteractions)
    }

    @Test
    fun reportIsSavedOnceAndAFailureShowsAsError() = runTest {
        val viewModel = viewModel()
        viewModel.submitReport(CommunityReportType.ROAD_WORKS)
        advanceUntilIdle()
        assertEquals("no position: nothing to report", CommunityReportUiStatus.ERROR, viewModel.uiState.value.communityReportStatus)

        assist.value = assistState(speedKph = 0.0, position = VehicleLocation(48.85, 2.35, 5.0, 0.0, null, now))
        viewModel.submitReport(CommunityReportType.INCORRECT_SPEED_LIMIT)
        viewModel.submitReport(CommunityReportType.OTHER)
        advanceUntilIdle()
        assertEquals(listOf(CommunityReportType.INCORRECT_SPEED_LIMIT), saved.map { it.type })
        assertEquals(CommunityReportUiStatus.SUBMITTED, viewModel.uiState.value.communityReportStatus)
    }

    @Test
    fun screenPreferencesReachTheDrivingState() = runTest {
        val viewModel = viewModel()
        preferences.update { it.copy(keepDrivingScreenOn = true, extraDimEnabled = true) }
        advanceUntilIdle()
        assertTrue(viewModel.uiState.value.keepDrivingScreenOn)
        assertTrue(viewModel.uiState.value.extraDimEnabled)
    }
}

private inline fun <reified T : Any> unused(): T = java.lang.reflect.Proxy.newProxyInstance(
    T::class.java.classLoader,
    arrayOf(T::class.java),
) { _, method, _ -> throw UnsupportedOperationException(method.name) } as T
